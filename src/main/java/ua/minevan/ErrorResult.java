package ua.minevan;

/**
 * Error of the last card operation: a code for Consts.GetMsgError and the exception behind it.
 */
class ErrorResult {
	int errorCode;
	Throwable cause;

	ErrorResult(int errorCode, Throwable cause) {
		this.errorCode = errorCode;
		this.cause = cause;
	}
}
