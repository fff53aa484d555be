/*
 * Casts one atomized item to an atomic target type, which is either a built-in type with a nonzero
 * code from AtomicValue.getTypeCode or an atomic simple type found through SchemaTypes. The
 * constructor resolves the target once: a built-in code must pass the abstract-type check, and a
 * schema type must be simple and atomic, else XPST0051. evaluate requires exactly one item, or
 * allows none when acceptEmpty is set, then hands the item to castToSchemaType or cast.
 * castToSchemaType climbs to the nearest built-in ancestor, casts with cast, then checks facets
 * with Xerces. The static check methods run the same casts and turn type errors into FORG0001.
 */
package xDB_9_0_1;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQueryParseException;
import com.minetra.error.xquery.MinetraXQueryTypeException;

import javax.xml.namespace.QName;

import org.apache.xerces.impl.dv.InvalidDatatypeValueException;
import org.apache.xerces.impl.dv.ValidatedInfo;
import org.apache.xerces.impl.dv.XSSimpleType;
import org.apache.xerces.impl.validation.ValidationState;
import org.apache.xerces.xs.XSTypeDefinition;

/**
 * The cast expression, also used for the constructor functions of the atomic types, and the
 * casting rules between the atomic types.
 */
public class CastChecker extends AbstractFunction {

	/**
	 * Ancestors in this namespace are the ones castToSchemaType can map to a built-in code.
	 */
	private static final String XS_NAMESPACE = "http://www.w3.org/2001/XMLSchema";

	private final AbstractFunction argument;

	private final NamespaceBindings.Scope scope;

	/** The built-in target type, or 0 when simpleTargetType is set. */
	private final short targetTypeCode;

	/** A target type defined by a schema, or null for a built-in target. */
	private final XSSimpleType simpleTargetType;

	private final QName targetName;

	/** Whether the empty sequence casts to the empty sequence. */
	private final boolean acceptEmpty;

	/**
	 * Kept because the QName target, code 332 in evaluate and check, accepts a non-QName argument
	 * only when the argument is a string literal.
	 */
	private final boolean argIsLiteral;

	public CastChecker(XQueryStackTraceElementImpl info, QName type, NamespaceBindings.Scope scope, SchemaTypes schemaTypes,
			AbstractFunction argument, boolean acceptEmpty) {
		super(info);
		this.argument = argument;
		this.scope = scope;
		this.targetName = type;
		this.acceptEmpty = acceptEmpty;
		this.argIsLiteral = argument instanceof StringLiteral;
		this.targetTypeCode = AtomicValue.getTypeCode(type);
		// A zero code means the name is not built-in, so it is resolved as a schema type instead.
		if (this.targetTypeCode == 0) {
			XSTypeDefinition anySchemaType = schemaTypes.getSchemaType(type);
			if (anySchemaType == null) {
				throw new MinetraXQueryParseException(info, "XPST0051", "Could not find the schema type " + type);
			}
			// Complex types and list or union simple types are rejected here, so castToSchemaType
			// only ever sees atomic types.
			if (anySchemaType.getTypeCategory() != XSTypeDefinition.SIMPLE_TYPE
					|| ((XSSimpleType) anySchemaType).getVariety() != XSSimpleType.VARIETY_ATOMIC) {
				throw new MinetraXQueryParseException(info, "XPST0051", "Target type of a cast is not an atomic type: " + type);
			}
			this.simpleTargetType = (XSSimpleType) anySchemaType;
		} else {
			// A built-in target is checked here, so an abstract target fails when the cast is
			// built rather than on each evaluation.
			check(this.targetTypeCode, info);
			this.simpleTargetType = null;
		}
	}

	@Override
	public ResultSequence evaluate(XQueryContext context, boolean ordered) {
		// The item is read and then a second nextItem is tried: for ("a", "b") the second call
		// returns an item and the cast fails with XPTY0004.
		ResultSequence values = argument.evaluate(context, true).atomize();
		Item value = values.nextItem();
		if (value == null) {
			if (!acceptEmpty) {
				throw new MinetraXQueryTypeException(info, "XPTY0004", "Empty sequence cast to " + targetName);
			}
			// With acceptEmpty set, an empty argument gives an empty result instead of an error.
			return new EmptyNodeIterator(info);
		}
		if (values.nextItem() != null) {
			throw new MinetraXQueryTypeException(info, "XPTY0004", "A sequence of more than one item cast to " + targetName);
		}
		Item result;
		if (simpleTargetType != null) {
			result = castToSchemaType(value, simpleTargetType, scope, info, argIsLiteral);
		} else {
			if (targetTypeCode == 332 && !argIsLiteral && value.getTypeCode() != 332) {
				throw new MinetraXQueryTypeException(info, "XPTY0004", "Only a string literal can be cast to xs:QName");
			}
			result = cast(value, targetTypeCode, scope, info);
		}
		return ResultFactory.singleton(info, result);
	}

	@Override
	public SequenceType getSignature() {
		// acceptEmpty chooses cardinality code 3, otherwise 0; a schema target has no built-in
		// code, so the fixed code 348 is paired with targetName.
		short cardinality = acceptEmpty ? (short) 3 : (short) 0;
		if (simpleTargetType != null) {
			return SequenceType.create((short) 348, null, targetName, cardinality);
		}
		return SequenceType.ofSchemaTypeCardinality(targetTypeCode, cardinality);
	}

	/**
	 * Rejects the target types no value can be cast to: xs:NOTATION and the abstract types.
	 */
	public static void check(short targetType, XQueryStackTraceElementImpl info) {
		// These five codes always fail with XPST0080, whatever the value.
		if (targetType == 333 || targetType == 348 || targetType == 349 || targetType == 350 || targetType == 351) {
			throw new MinetraXQueryTypeException(info, "XPST0080", "Cannot cast to the abstract type "
					+ AtomicValue.getTypeName(targetType));
		}
	}

	/**
	 * Tests that the value casts to the built-in type; raises MinetraXQueryErrorException when it
	 * does not.
	 */
	public static void check(Item value, short targetType, NamespaceBindings.Scope scope, XQueryStackTraceElementImpl info,
			boolean argIsLiteral) {
		// Same literal rule as in evaluate, but raised as MinetraXQueryErrorException.
		if (targetType == 332 && !argIsLiteral && value.getTypeCode() != 332) {
			throw new MinetraXQueryErrorException(info, "XPTY0004", "Only a string literal can be cast to xs:QName");
		}
		try {
			cast(value, targetType, scope, info);
		} catch (MinetraXQueryTypeException e) {
			throw new MinetraXQueryErrorException(info, "FORG0001", e.getMessage());
		}
	}

	/**
	 * Tests that the value casts to the schema type; raises MinetraXQueryErrorException when it
	 * does not.
	 */
	public static void check(Item value, XSSimpleType targetType, NamespaceBindings.Scope scope, XQueryStackTraceElementImpl info,
			boolean argIsLiteral) {
		try {
			castToSchemaType(value, targetType, scope, info, argIsLiteral);
		} catch (MinetraXQueryTypeException e) {
			throw new MinetraXQueryErrorException(info, "FORG0001", e.getMessage());
		}
	}

	/**
	 * Casts to a type defined by a schema: to its nearest built-in ancestor, after the lexical
	 * form passed the facets of the type.
	 */
	static Item castToSchemaType(Item value, XSSimpleType targetType, NamespaceBindings.Scope scope,
			XQueryStackTraceElementImpl info, boolean argIsLiteral) {
		short builtin = 0;
		XSTypeDefinition type = targetType;
		// Walks up the base types until one in the XML Schema namespace has a built-in code; a
		// user type that restricts another user type over a built-in type needs two steps.
		while (type != null && builtin == 0) {
			if (XS_NAMESPACE.equals(type.getNamespace()) && type.getName() != null) {
				builtin = AtomicValue.getTypeCode(new QName(XS_NAMESPACE, type.getName()));
			}
			if (builtin == 0) {
				XSTypeDefinition base = type.getBaseType();
				// A type whose base is itself ends the walk, so the loop cannot cycle at the top
				// of the hierarchy.
				type = base == type ? null : base;
			}
		}
		if (builtin == 0) {
			throw new MinetraXQueryTypeException(info, "XPTY0004", "No built-in base type for " + targetType.getName());
		}
		// The value is first cast to the built-in ancestor, then its string form is validated:
		// with a facet allowing at most 10, "12" casts to an integer but validate fails and
		// FORG0001 is raised.
		Item result = cast(value, builtin, scope, info);
		try {
			ValidationState state = new ValidationState();
			// Only facets are checked; extra checking is turned off.
			state.setExtraChecking(false);
			state.setFacetChecking(true);
			targetType.validate(result.asString(), state, new ValidatedInfo());
		} catch (InvalidDatatypeValueException e) {
			throw new MinetraXQueryTypeException(info, "FORG0001", "\"" + result.asString() + "\" is not a valid "
					+ targetType.getName() + ": " + e.getMessage());
		}
		return result;
	}

	private static MinetraXQueryTypeException notAllowed(Item value, short targetType, XQueryStackTraceElementImpl info) {
		return new MinetraXQueryTypeException(info, "XPTY0004", "Cannot cast " + value.getXQueryTypeName() + " to "
				+ AtomicValue.getTypeName(targetType));
	}

	private static boolean isText(short type) {
		// Codes whose string form is parsed in the target's lexical space rather than converted by
		// value.
		return (type >= 318 && type <= 331) || type == 347 || type == 400;
	}

	/**
	 * Casts an atomic value to the built-in type by the casting rules of XQuery: text is parsed
	 * in the lexical space of the target, numbers, booleans, durations and dates and times
	 * convert among their kinds, and every value casts to the string types.
	 */
	public static Item cast(Item value, short targetType, NamespaceBindings.Scope scope, XQueryStackTraceElementImpl info) {
		short type = value.getTypeCode();
		// When the value already has the target code it is returned as is, with no new object.
		if (value.getNodeType() == targetType) {
			return value;
		}
		boolean text = isText(type);
		boolean numeric = SequenceType.isNumericType(type);
		// The string form is computed once and used by every text branch below.
		String s = value.asString();
		switch (targetType) {
			case 318:
			case 319:
			case 320:
			case 321:
			case 322:
			case 323:
			case 324:
			case 325:
			case 326:
			case 327:
			case 328:
			case 329:
			case 330:
				// Each of these targets wraps the string form of any value, so no source type is
				// rejected.
				return new StringAtomicValue(s, targetType);
			case 331:
				// Only text sources cast to this code; any other source falls through to the final
				// error.
				if (text) {
					return new AnyUriValue(s);
				}
				break;
			case 347:
				return new StringSequence(s);
			case 301:
				if (text) {
					return BooleanValue.of(XQueryCasts.parseBoolean(s));
				}
				// Numeric to boolean uses the value's own asBoolean conversion.
				if (numeric) {
					return BooleanValue.of(value.asBoolean());
				}
				break;
			case 302:
				if (text) {
					return new FloatValue(s);
				}
				if (numeric) {
					return new FloatValue(value.asFloat());
				}
				// A boolean source (code 301) becomes 1 or 0, here and for the other numeric
				// targets.
				if (type == 301) {
					return new FloatValue(value.asBoolean() ? 1.0f : 0.0f);
				}
				break;
			case 303:
				if (text) {
					return new DoubleValue(s);
				}
				if (numeric) {
					return new DoubleValue(value.asDouble());
				}
				if (type == 301) {
					return new DoubleValue(value.asBoolean() ? 1.0 : 0.0);
				}
				break;
			case 304:
				if (text) {
					return new DecimalValue(null, s);
				}
				if (numeric) {
					return new DecimalValue(value.asDecimal());
				}
				if (type == 301) {
					return new DecimalValue(value.asBoolean() ? java.math.BigDecimal.ONE : java.math.BigDecimal.ZERO);
				}
				break;
			case 305:
			case 306:
			case 307:
			case 308:
			case 309:
			case 310:
			case 311:
			case 312:
			case 313:
			case 314:
			case 315:
			case 316:
			case 317:
				if (text) {
					// Text is trimmed before parsing, so " 42 " casts to 42.
					return new IntegerValue(null, s.trim(), targetType);
				}
				if (numeric) {
					// NaN and infinite float or double values have no integer form and fail with
					// FOCA0002.
					if (type == 302 || type == 303) {
						double d = value.asDouble();
						if (Double.isNaN(d) || Double.isInfinite(d)) {
							throw new MinetraXQueryErrorException(info, "FOCA0002", "Cannot cast " + s + " to an integer");
						}
					}
					// toBigInteger drops the fraction toward zero: 3.7 gives 3 and -3.7 gives -3.
					return new IntegerValue(null, value.asDecimal().toBigInteger().toString(), targetType);
				}
				if (type == 301) {
					return new IntegerValue(null, value.asBoolean() ? "1" : "0", targetType);
				}
				break;
			case 332:
				if (text) {
					// Resolving a prefix needs the namespace scope; without one the cast fails
					// with FONS0004.
					if (scope == null) {
						throw new MinetraXQueryTypeException(info, "FONS0004", "No namespace scope to resolve " + s);
					}
					return value.toQName(scope);
				}
				break;
			case 334:
			case 335:
				if (text) {
					return BinaryValue.parse(s, targetType);
				}
				// Between the two binary codes only the type changes, through withType.
				if (type == 334 || type == 335) {
					return ((BinaryValue) value).withType(targetType);
				}
				break;
			case 336:
				if (text) {
					return new DurationValue(s);
				}
				// The three duration codes convert among themselves through the as-conversions of
				// the value.
				if (type == 345 || type == 346) {
					return value.asDuration();
				}
				break;
			case 345:
				if (text) {
					return new YearMonthDuration(s);
				}
				if (type == 336 || type == 346) {
					return value.asYearMonthDuration();
				}
				break;
			case 346:
				if (text) {
					return new DayTimeDuration(s);
				}
				if (type == 336 || type == 345) {
					return value.asDayTimeDuration();
				}
				break;
			case 337:
				if (text) {
					return new DateTimeKey(s);
				}
				// A date source (code 339) becomes a dateTime at midnight, keeping its timezone
				// offset, the timezone flag and the Z flag.
				if (type == 339) {
					DateTimeValue d = value.asDateTimeValue();
					return new DateTimeKey(d.getYear(), d.getMonth(), d.getDay(), 0, 0, 0, 0, d.getTimezoneOffset(),
							d.hasTimezone(), d.isUtcZ);
				}
				break;
			case 338:
				if (text) {
					return new TimeValue(s);
				}
				if (type == 337) {
					return value.asTime();
				}
				break;
			case 339:
				if (text) {
					return new DateKey(s);
				}
				if (type == 337) {
					return value.asDate();
				}
				break;
			case 340:
			case 341:
			case 342:
			case 343:
			case 344:
				if (text) {
					// The default branch covers code 344, the last of the five.
					switch (targetType) {
						case 340: return new GYearMonthValue(s);
						case 341: return new GYearValue(s);
						case 342: return new GMonthDayValue(s);
						case 343: return new GDayValue(s);
						default: return new GMonthValue(s);
					}
				}
				// Sources of codes 337 and 339 give the fields the target needs and carry over the
				// same timezone data.
				if (type == 337 || type == 339) {
					DateTimeValue d = value.asDateTimeValue();
					int tz = d.getTimezoneOffset();
					boolean hasTz = d.hasTimezone();
					switch (targetType) {
						case 340: return new GYearMonthValue(d.getYear(), d.getMonth(), tz, hasTz, d.isUtcZ);
						case 341: return new GYearValue(d.getYear(), tz, hasTz, d.isUtcZ);
						case 342: return new GMonthDayValue(d.getMonth(), d.getDay(), tz, hasTz, d.isUtcZ);
						case 343: return new GDayValue(d.getDay(), tz, hasTz, d.isUtcZ);
						default: return new GMonthValue(d.getMonth(), tz, hasTz, d.isUtcZ);
					}
				}
				break;
			default:
				break;
		}
		// Every case that breaks out of the switch ends here with XPTY0004 naming both types.
		throw notAllowed(value, targetType, info);
	}
}
