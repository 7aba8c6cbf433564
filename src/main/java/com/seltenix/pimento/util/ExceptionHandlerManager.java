/*
 * Keeps one shared list of ExceptionHandler objects and forwards each reported Throwable to every
 * registered handler, in the order they were added.
 */
package com.seltenix.pimento.util;

import java.util.ArrayList;
import java.util.List;

/* Manage all the ExceptionHandlers */
public class ExceptionHandlerManager {
	private static ExceptionHandlerManager instance = null;
	private List<ExceptionHandler> handlers = new ArrayList<ExceptionHandler>();

	/**
	 * The instance is created on the first call and reused afterwards.
	 */
	public static ExceptionHandlerManager getInstance() {
		if (instance == null) {
			instance = new ExceptionHandlerManager();
		}
		return instance;
	}

	private ExceptionHandlerManager() {		
	}

	public void addExceptionHandler(ExceptionHandler e) {
		this.handlers.add(e);
	}

	public void handleException(Throwable e) {
		// A handler that throws stops delivery to the handlers after it.
		for (ExceptionHandler handler : this.handlers) {
			handler.handleException(e);
		}
	}
}
