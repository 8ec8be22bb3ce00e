package tmax.jtmax;

/**
 * FDL field names that EJB service arguments are read from, indexed by the descriptor's type key:
 * char, short, int, long, float, double, String, byte[].
 */
public class FieldKeys {

	public static final String[] KEY_MAP = { "EJB_ARG_CHAR", "EJB_ARG_SHORT", "EJB_ARG_INT",
			"EJB_ARG_LONG", "EJB_ARG_FLOAT", "EJB_ARG_DOUBLE", "EJB_ARG_STRING", "EJB_ARG_CARRAY" };
}
