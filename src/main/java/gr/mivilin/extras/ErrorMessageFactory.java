package gr.mivilin.extras;

import android.app.Activity;
import android.content.Context;

/**
 * Builds the text of an error message shown to the user. The technical text names the calling
 * class and method; it is chosen when debugging is enabled in the preferences, otherwise the
 * non-technical one. Each app supplies the texts, the debug flag and the error logging.
 */
public abstract class ErrorMessageFactory {
	private Activity context;
	private String serverPinger;
	private String errorCode;
	private String callingActivity = "";
	private String callingMethod = "";

	/**
	 * @param serverPinger The result of pinging the server, added to the technical text
	 * @param errorCode The error code, added to the technical text
	 */
	public ErrorMessageFactory(Activity context, String serverPinger, String errorCode) {
		this.context = context;
		this.serverPinger = serverPinger;
		this.errorCode = errorCode;
	}

	/**
	 * @param invokedFromBackground Whether the factory is used from a background task. Only text
	 * is built here, so it can be used from any thread either way.
	 */
	public ErrorMessageFactory(Activity context, boolean invokedFromBackground) {
		this(context);
	}

	public ErrorMessageFactory(Activity context) {
		this.context = context;
	}

	/**
	 * The technical text, from the calling class name, the calling method and the error text.
	 */
	public abstract String getFormattedStringFromResource(Context context, String parameter, String parameter2, String parameter3);

	/**
	 * The text for users, from the same parameters as getFormattedStringFromResource.
	 */
	public abstract String getNonTechnicalFormattedStringFromResource(Context context, String parameter, String parameter2, String parameter3);

	public abstract boolean isDebugEnabledInPrefs();

	public abstract void logToCrashlytics(Throwable error);

	public abstract void logToCrashlytics(String errorMessage);

	/**
	 * The class reported as the place of the error; set it before createErrorMessage.
	 */
	public void setCallingActivity(Class<?> callingActivity) {
		this.callingActivity = callingActivity.getSimpleName();
	}

	/**
	 * The method reported as the place of the error; set it before createErrorMessage.
	 */
	public void setCallingMethod(String callingMethod) {
		this.callingMethod = callingMethod;
	}

	/**
	 * Logs the error and returns the message text for it.
	 */
	public String createErrorMessage(Throwable error) {
		logToCrashlytics(error);
		String text = error.getLocalizedMessage();
		if (text == null)
			text = error.getClass().getName();
		return formatMessage(text);
	}

	/**
	 * Logs the error text and returns the message text for it.
	 */
	public String createErrorMessage(String errorMessage) {
		logToCrashlytics(errorMessage);
		return formatMessage(errorMessage);
	}

	private String formatMessage(String errorText) {
		if (!isDebugEnabledInPrefs())
			return getNonTechnicalFormattedStringFromResource(context, callingActivity, callingMethod, errorText);
		if (serverPinger != null)
			errorText += "\n" + serverPinger;
		if (errorCode != null)
			errorText += "\n" + errorCode;
		return getFormattedStringFromResource(context, callingActivity, callingMethod, errorText);
	}
}
