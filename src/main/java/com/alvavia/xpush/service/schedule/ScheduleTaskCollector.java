/*
 * Holds a cron4j TaskTable that callers fill with cron-pattern and task pairs. A Scheduler given
 * this collector reads the table through getTasks.
 */
package com.alvavia.xpush.service.schedule;

import it.sauronsoftware.cron4j.SchedulingPattern;
import it.sauronsoftware.cron4j.Task;
import it.sauronsoftware.cron4j.TaskCollector;
import it.sauronsoftware.cron4j.TaskTable;

public class ScheduleTaskCollector implements TaskCollector
{
	
	TaskTable taskTable = new TaskTable();
	
	public void add (String scheduleString, Task task)
	{
		// A malformed cron string makes SchedulingPattern throw InvalidPatternException, so
		// nothing is added to the table.
		SchedulingPattern schedulingPattern = new SchedulingPattern(scheduleString);
		taskTable.add(schedulingPattern, task);
	}

	public TaskTable getTasks () 
	{		
		return taskTable;
	}
	
}
