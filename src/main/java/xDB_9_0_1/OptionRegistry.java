package xDB_9_0_1;

import com.minetra.query.interfaces.MinetraXQueryQueryIf;

import java.io.PrintWriter;
import java.util.Arrays;

import javax.xml.namespace.QName;

/**
 * The engine options that a query declares in its prolog (declare option), numbered as the
 * evaluation reads them. The registry holds the values declared so far; each expression keeps
 * the Setting, the snapshot of the values, that was in effect where it was parsed. Options set on
 * a query before it runs, which the execution state holds by the same numbers, apply where the
 * query itself declares no value.
 */
public class OptionRegistry {

	/** The options by number. */
	private static final QName[] OPTIONS = {
		NamespaceBindings.createQName("debug-out"),
		MinetraXQueryQueryIf.MINETRA_QUERYPLAN_DEBUG,
		MinetraXQueryQueryIf.MINETRA_OPTIMIZER_DEBUG,
		MinetraXQueryQueryIf.MINETRA_INDEX_DEBUG,
		MinetraXQueryQueryIf.MINETRA_FTS_ANALYZER_CLASS,
		NamespaceBindings.createQName("return-blobs"),
		MinetraXQueryQueryIf.MINETRA_PATHEXPR_DEBUG,
		MinetraXQueryQueryIf.MINETRA_IGNORE_INDEXES,
		MinetraXQueryQueryIf.IMPLICIT_TIMEZONE,
		MinetraXQueryQueryIf.MINETRA_FTS_IMPLICIT_CONJUNCTION,
		MinetraXQueryQueryIf.MINETRA_MAX_TAIL_RECURSION_DEPTH,
		MinetraXQueryQueryIf.MINETRA_PARALLEL,
		MinetraXQueryQueryIf.MINETRA_FTS_SIMILARITY_CLASS,
	};

	/** The option whose stream receives the output of the trace functions. */
	private static final int TRACE_OPTION = 0;

	private String[] values = new String[OPTIONS.length];

	private Setting current;

	public OptionRegistry() {
	}

	/**
	 * The number of an option, or null for a name that is no option of the engine.
	 */
	public static Integer find(QName name) {
		for (int i = 0; i < OPTIONS.length; i++) {
			if (OPTIONS[i].equals(name)) {
				return i;
			}
		}
		return null;
	}

	/**
	 * The name of the option with the number.
	 */
	public static QName getName(int option) {
		return OPTIONS[option];
	}

	/**
	 * Records an option declared by the query; returns false, recording nothing, for a name that
	 * is no option of the engine.
	 */
	public boolean declareOption(QName name, String value) {
		Integer option = find(name);
		if (option == null) {
			return false;
		}
		// settings handed out before keep their values
		values = values.clone();
		values[option] = value;
		current = null;
		return true;
	}

	/**
	 * The options in effect now.
	 */
	public Setting getSetting() {
		if (current == null) {
			current = new Setting(values);
		}
		return current;
	}

	/**
	 * A snapshot of the option values.
	 */
	public static final class Setting {
		private final String[] values;

		private Setting(String[] values) {
			this.values = values;
		}

		/**
		 * The value of the option: as declared by the query, else as set on the execution of the
		 * context; null when neither gives one. The context may be null.
		 */
		public String getString(XQueryContext context, int option) {
			String value = values[option];
			if (value == null && context != null) {
				value = context.getEvalState().getOption(option);
			}
			return value;
		}

		/**
		 * The stream that receives the debugging output of the option: the execution's stream
		 * for it when the option is switched on (and always for the trace output); null when the
		 * option is off or there is no context to write to.
		 */
		public PrintWriter getDebugWriter(XQueryContext context, int option) {
			if (context == null) {
				return null;
			}
			if (option != TRACE_OPTION) {
				String value = getString(context, option);
				if (value == null || !("true".equals(value.trim()) || "1".equals(value.trim()))) {
					return null;
				}
			}
			return context.getDebugStream(OPTIONS[option]);
		}

		@Override
		public boolean equals(Object other) {
			return other instanceof Setting && Arrays.equals(values, ((Setting) other).values);
		}

		@Override
		public int hashCode() {
			return Arrays.hashCode(values);
		}
	}
}
