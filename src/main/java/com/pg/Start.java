package com.pg;

import org.springframework.context.support.ClassPathXmlApplicationContext;

// starts the back end: loads the settings from the database, then runs the scheduled jobs
public class Start {

	public static void main(String[] args) {
		new ClassPathXmlApplicationContext("applicationContext.xml").registerShutdownHook();
	}
}
