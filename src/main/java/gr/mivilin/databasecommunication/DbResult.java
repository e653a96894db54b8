/*
 * Keeps an operation's outcome in three independent fields: an error flag, its message and a
 * result of type T; no setter checks or clears another.
 */
package gr.mivilin.databasecommunication;

/**
 * Outcome of a database operation; also the base of the other results.
 */
public class DbResult<T> implements IResult<T> {
	/**
	 * False by default, so a fresh result reports success until an error is set.
	 */
	private boolean errorOccured;
	private String errorMessage;
	private T result;

	@Override
	public boolean getErrorOccured() {
		return errorOccured;
	}

	@Override
	public void setErrorOccured(boolean errorOccured) {
		this.errorOccured = errorOccured;
	}

	@Override
	public String getErrorMessage() {
		return errorMessage;
	}

	@Override
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	@Override
	public T getResult() {
		return result;
	}

	@Override
	public void setResult(T result) {
		this.result = result;
	}
}
