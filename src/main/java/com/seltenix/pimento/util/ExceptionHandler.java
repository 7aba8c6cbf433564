package com.seltenix.pimento.util;

/* Receives exceptions passed on by ExceptionHandlerManager */
public interface ExceptionHandler {
	public void handleException(Throwable t);
}
