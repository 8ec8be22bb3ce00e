package tmax.webt.util;

import java.lang.reflect.Field;
import java.text.FieldPosition;
import java.text.MessageFormat;
import java.util.HashMap;

import tmax.webt.WebtDialogueException;
import tmax.webt.WebtException;
import tmax.webt.io.WebtLogger;
import tmax.webt.util.messages.WebtMessage;

/**
 * Builds message formats from the String constants of WebtMessage and renders numbered, prefixed
 * messages from them.
 */
public final class MessageUtil {

	/** Message Constants pool */
	private static HashMap messages = new HashMap(250);

	static {
		// A failure here only prints. Lookups that find no format then return the fallback text
		// instead of throwing.
		try {
			initMessages();
		}
		catch (Exception e) {
			e.printStackTrace();
			System.out.println("fail to init webt messages");
		}
	}

	private static void initMessages() throws Exception {

		Field[] fields = WebtMessage.class.getFields();
		for (int i = 0; i < fields.length; i++) {
			Field field = fields[i];
			if (field.getType().equals(String.class)) {
				// The key is characters 1 to 4 of the field name, so the first character is
				// skipped. getText looks up String.valueOf(key), so only those four characters
				// have to match. Names shorter than five characters throw and end the loop.
				String key = field.getName().substring(1, 5);
				// get(null) works only for static fields.
				MessageFormat formatter = new MessageFormat((String)field.get(null));
				messages.put(key, formatter);
			}
		}
	}

	/** Get Message with message code */
	public static String getText(Object source, int key) {
		return getText(source, key, new Object[]{});
	}

	/** Get Message with message code and argument */
	public static String getText(Object source, int key, Object arg) {
		return getText(source, key, new Object[]{arg});
	}

	/** Get Message with message code and arguments */
	public static String getText(Object source, int key, Object arg1, Object arg2) {
		return getText(source, key, new Object[]{arg1, arg2});
	}

	/** Get Message with message code and arguments */
	public static String getText(Object source, int key, Object arg1, Object arg2, Object arg3) {
		return getText(source, key, new Object[]{arg1, arg2, arg3});
	}

	/** Get Message with message code and argument object array */
	public static String getText(Object source, int key, Object[] args) {
		// Output starts "[WEBT-<key>]<source> ", e.g. key 1000 with source "x" gives "[WEBT-1000]x
		// ". The formatted text follows it.
		StringBuffer result = new StringBuffer("[WEBT-" + key + "]" + source + " ");
		try {
			MessageFormat format = (MessageFormat)messages.get(String.valueOf(key));
			// An unknown key leaves format null. The NullPointerException lands in the catch
			// below.
			result = format.format(args, result, new FieldPosition(0));
			return result.toString();
		} catch (Exception e) {//not exist message  todo --> make message
			e.printStackTrace();
			return "MSGTODO1 : WEBT MESSAGE FILE BROKEN : key=" + key + "[" + e.toString() + "]";
		}
	}

	/** Get Message with message code and argument object array */
	public static String getText(Object source, int key, Object[] args, int tperr, int tpev) {
		// Like the overload above, but appends the TP error text and event name in brackets. This
		// one prints no stack trace.
		StringBuffer result = new StringBuffer("[WEBT-" + key + "]" + source + " ");
		try {
			MessageFormat format = (MessageFormat)messages.get(String.valueOf(key));
			result = format.format(args, result, new FieldPosition(0));

			result.append("[").append(WebtException.getTPErrorMessage(tperr)).append("]");
			result.append("[").append(WebtDialogueException.getEventString(tpev)).append("]");
			return result.toString();
		} catch (Exception e) {//not exist message  todo --> make message
			return "MSGTODO2 : WEBT MESSAGE FILE BROKEN : key=" + key + "[" + e.toString() + "]";
		}
	}

    public static void main(String[] args) {
        WebtLogger.getDefaultLogger().log(getText("", 1000));
        WebtLogger.getDefaultLogger().log(getText("", 1001));
    }

}
