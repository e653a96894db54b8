package gr.mivilin.databasecommunication;

/**
 * Outcome of an operation: an error flag with its message, or a result.
 */
public interface IResult<T> {
	boolean getErrorOccured();

	void setErrorOccured(boolean errorOccured);

	String getErrorMessage();

	void setErrorMessage(String errorMessage);

	T getResult();

	void setResult(T result);
}
