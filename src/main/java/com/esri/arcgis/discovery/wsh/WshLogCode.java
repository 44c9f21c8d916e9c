package com.esri.arcgis.discovery.wsh;

import com.esri.arcgis.discovery.logging.LogCode;

import java.text.MessageFormat;

/**
 * Log codes of the web service handler. A message may hold the placeholders {0}, {1} that params fills in.
 */
public enum WshLogCode implements LogCode {
	REQUEST_NULL("The request is null."),
	RESPONDING_USER("Responding to a request for {0} from user {1}."),
	RESPONDING_NO_USER("Responding to a request for {0}."),
	SERVICE_NOT_FOUND("Service {0} not found."),
	SERVICE_WAIT_TIMEOUT("Timed out waiting for an instance of service {0}; waited {1} seconds."),
	ERROR_HANDLING_REQUEST("Error handling a request for {0}."),
	ERROR_HANDLING_REQUEST_WITH_REASON("Error handling a request for {0}. Reason: {1}."),
	LOOKING_UP_SERVICE("Looking up service {0}.");

	private final String message;

	WshLogCode(String message) {
		this.message = message;
	}

	public String message() {
		return message;
	}

	/**
	 * @return a code whose message has the values filled in
	 */
	public LogCode params(Object... values) {
		return new LogCode.DebugLogCode(MessageFormat.format(message, values));
	}
}
