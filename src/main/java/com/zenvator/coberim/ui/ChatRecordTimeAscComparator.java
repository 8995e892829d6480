/*
 * Orders chat messages by ascending timestamp, with null messages sorted after all non-null ones.
 */
package com.zenvator.coberim.ui;

import java.util.Comparator;

import org.brileno.lib.bean.IMMessage;

public class ChatRecordTimeAscComparator implements Comparator<IMMessage>
{

	@Override
	public int compare(IMMessage msg1, IMMessage msg2)
	{
		
		if (msg1 == null && msg2 == null)
		{
			return 0;
		}else if (msg1 != null && msg2 == null)
		{
			return -1;
		}
		else if (msg1 == null && msg2 != null)
		{
			return 1;
		}
		// The timestamps are compared explicitly rather than subtracted, which avoids overflow
		// when a long difference is narrowed to int. For example, 5 against 3 returns 1, so 3
		// sorts first.
		long timeStamp1 = msg1.getTimestamp();
		long timeStamp2 = msg2.getTimestamp();

		if (timeStamp1 == timeStamp2)
		{
			return 0;
		}else if (timeStamp1 > timeStamp2)
		{
			return 1;
		}else
		{
			return -1;
		}
	}

}
