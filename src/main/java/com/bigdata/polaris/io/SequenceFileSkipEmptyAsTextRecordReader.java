/*
 * Adapts a SequenceFile record reader to the mapreduce Text/Text reader API and passes initialize,
 * progress and close straight to the wrapped reader. The same two Text objects are refilled on
 * each kept record and returned by the getters, so a caller that holds one sees it change on the
 * next nextKeyValue call.
 */
package com.bigdata.polaris.io;

import java.io.IOException;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.SequenceFileRecordReader;

/**
 * Reads a SequenceFile split, hands out key and value as Text made from their toString(), and
 * skips every record whose value is empty.
 */
public class SequenceFileSkipEmptyAsTextRecordReader extends RecordReader<Text, Text> {
	private final SequenceFileRecordReader<Object, Object> reader = new SequenceFileRecordReader<Object, Object>();
	private final Text key = new Text();
	private final Text value = new Text();

	public void initialize(InputSplit split, TaskAttemptContext context) throws IOException, InterruptedException {
		reader.initialize(split, context);
	}

	public boolean nextKeyValue() throws IOException, InterruptedException {
		// Keeps reading until a record has a non-empty value or the split ends; at the end it
		// returns false, and key and value still hold the last kept record.
		while (reader.nextKeyValue()) {
			String v = reader.getCurrentValue().toString();
			if (!v.isEmpty()) {
				key.set(reader.getCurrentKey().toString());
				value.set(v);
				return true;
			}
		}
		return false;
	}

	public Text getCurrentKey() {
		return key;
	}

	public Text getCurrentValue() {
		return value;
	}

	public float getProgress() throws IOException, InterruptedException {
		return reader.getProgress();
	}

	public void close() throws IOException {
		reader.close();
	}
}
