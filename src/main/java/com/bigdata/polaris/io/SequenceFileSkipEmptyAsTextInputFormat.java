/*
 * Supplies a SequenceFile input format whose keys and values are Text, handing each split to a
 * SequenceFileSkipEmptyAsTextRecordReader.
 */
package com.bigdata.polaris.io;

import java.io.IOException;

import org.apache.hadoop.classification.InterfaceAudience;
import org.apache.hadoop.classification.InterfaceStability;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.SequenceFileInputFormat;

@InterfaceAudience.Public
@InterfaceStability.Stable
public class SequenceFileSkipEmptyAsTextInputFormat extends
		SequenceFileInputFormat<Text, Text> {
	public RecordReader<Text, Text> createRecordReader(InputSplit split,
			TaskAttemptContext context) throws IOException {
		// Posting the split's description as the task status shows which part of the input this
		// attempt is reading.
		context.setStatus(split.toString());
		return new SequenceFileSkipEmptyAsTextRecordReader();
	}
}
