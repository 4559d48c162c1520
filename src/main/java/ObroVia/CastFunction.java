/*
 * Implements the SQL CAST function. evaluate takes the value in args[0], a target type name in
 * args[1] and optional numbers in args[2] and args[3], then converts the value in one branch per
 * target type. resolveTargetType maps type name aliases to a type code. resolveLength and
 * resolveScale decide which numeric argument is the length, precision or scale for that type. Date
 * and time targets go through convertDateTime to truncate fractional seconds, and the TIMESTAMP
 * branch uses a cached time span parser to spot time-only strings. resolveArgs runs the same
 * resolution over a parsed call's literal parameters and yields type, length and scale without a
 * value.
 */
package ObroVia;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.sql.Types;

public class CastFunction extends SqlFunction
{
	/**
	 * Returned by isSafeMode; set once by the constructor and false when the no-argument
	 * constructor is used.
	 */
	private boolean safeMode;
	/**
	 * Built lazily by getParser and reused by every later TIMESTAMP cast on this instance.
	 */
	private TimeSpan.ParseOptions cachedParser;

	public CastFunction()
	{
		this(false);
	}

	public CastFunction(boolean safeMode)
	{
		super("CAST", -99, 2, 255);

		this.safeMode = safeMode;
	}

	/**
	 * Returns null when args is null, when fewer than two arguments are given, or when the value
	 * is null. Otherwise the first matching type branch returns or throws, so no branch falls
	 * through into another.
	 */
	@Override
	public Object evaluate(ExecutionContext input, Object[] args) throws Exception
	{
		ValueConverter conv = input.getConverter();

		if (args != null && args.length > 1)
		{
			// Both resolvers parse args[1], so an unknown type name throws here before the value
			// is looked at.
			int viewType = resolveTargetType(args);
			int targetScale = resolveScale(args);

			Object value = args[0];

			if (value == null)
			{
				return null;
			}

			// DATE
			if (viewType == Types.DATE)
			{
				// Any other value is rendered as text and parsed as a timestamp; the time of day
				// is then dropped when the date is built from year, month and day.
				if (!(value instanceof DateTimeHelper))
				{
					value = conv.convert(conv.asString(value), Types.TIMESTAMP, 0);
				}

				DateTimeHelper newDate = (DateTimeHelper)value;

				return DateTimeFactory.createDate(newDate.getYear(), newDate.getMonth(), newDate.getDay());
			}

			// TIME
			if (viewType == Types.TIME)
			{
				// UseRSBTime, false unless set, makes convertDateTime return a TimeSpan instead of
				// a time value.
				boolean useRSBTime = getBooleanSetting(input.getSettings(), ConfigKey.UseRSBTime, false);

				if (!(value instanceof TimeSpan) && !(value instanceof DateTimeHelper))
				{
					String stringValue = conv.asString(value);

					// If the direct TIME parse throws for any reason, the string is parsed as a
					// timestamp instead; only a failure of that fallback reaches the caller.
					try
					{
						// Parse the string directly as a time value
						Object parsed = input.getTypeConverter().convert(stringValue, Types.TIME, targetScale, null);

						return convertDateTime(parsed, targetScale, useRSBTime);
					}
					catch (Exception ex)
					{
						// Otherwise parse it as a timestamp first
						DateTimeHelper parsed = (DateTimeHelper)conv.convert(stringValue, Types.TIMESTAMP, targetScale);

						return convertDateTime(parsed, targetScale, useRSBTime);
					}
				}
				else
				{
					return convertDateTime(value, targetScale, useRSBTime);
				}
			}

			// TIMESTAMP
			if (viewType == Types.TIMESTAMP)
			{
				/**
				 * Time-only values are converted to a timestamp on 1900-01-01
				 */
				if (value instanceof DateTimeHelper)
				{
					DateTimeHelper newDate = (DateTimeHelper)value;

					if (2 == newDate.getKind())
					{
						value = new DateTimeHelper(1900, 1, 1, newDate.getHour(), newDate.getMinute(), newDate.getSecond(), newDate.getMillisecond());
					}
				}
				else if(value instanceof TimeSpan)
				{
					TimeSpan timeValue = (TimeSpan) value;
					value = new DateTimeHelper(1900, 1, 1, timeValue.getHours(), timeValue.getMinutes(), timeValue.getSeconds(), timeValue.getMilliseconds());
				}
				else
				{
					// Only strings are tested with the getParser options; any other value goes
					// straight to toDateTime without the time-only check.
					boolean isTimeSpan = false;

					if (value instanceof String)
					{
						try
						{
							// Check whether the string parses as a time span
							TimeSpan.parse((String) value, getParser());

							isTimeSpan = true;
						}
						catch (Exception ex)
						{
							isTimeSpan = false;
						}
					}

					// toDateTime runs for every non-time value, so a time span string first
					// becomes a timestamp and only then is moved onto 1900-01-01 below.
					value = input.getTypeConverter().toDateTime(value, (DateTimeHelper)null);

					if (isTimeSpan)
					{
						DateTimeHelper newTime = (DateTimeHelper) value;
						value = new DateTimeHelper(1900,1,1, newTime.getHour(), newTime.getMinute(), newTime.getSecond(), newTime.getMillisecond());
					}
				}

				// The scale is read from args[2], as resolveScale does for TIMESTAMP. With no
				// third argument it stays -1 and the value is returned without truncation.
				int scale = -1;

				if (args.length >= 3)
				{
					scale = Numbers.toInt(args[2], -1);
				}

				// Scales above 9 exceed the nanosecond digits, so nothing is truncated.
				if (scale > 9)
				{
					return value;
				}

				if (scale > 3)
				{
					/*
					 * Truncate the nanoseconds of a copy to the requested number of fractional digits
					 */
					DateTimeHelper xdate = new DateTimeHelper(((DateTimeHelper) value).toDate().getTime() * 10000);

					// The copy is built from epoch milliseconds times 10,000, so its
					// sub-millisecond part comes only from the nanoseconds set below. Example:
					// scale 6 gives coefficient 1,000, so 123,456,789 ns becomes 123,456,000 ns.
					int accuracy = ((DateTimeHelper) value).getNanos();
					int coefficient = (int) Math.pow(10, 9 - scale);
					accuracy = accuracy / coefficient * coefficient;

					xdate.setNanos(accuracy);

					return xdate;
				}
				else
					if (scale > -1)
					{
						// Scales 0 to 3 truncate epoch milliseconds, then use 10,000 ticks per
						// millisecond. Example: scale 1 turns 1234 ms into 1200 ms, or 12,000,000
						// ticks. A time before 1970 is cut back in time too.
						long ticks = ((DateTimeHelper) value).toDate().getTime();

						int coefficient = (int) Math.pow(10, 3 - scale);

						ticks = Math.floorDiv(ticks, coefficient) * coefficient;
						ticks = ticks * 10000;

						return new DateTimeHelper(ticks);
					}
				else if (scale == -1)
				{
					return value;
				}
				else
				{
					// Reached only for scales below -1.
					throw ErrorFactory2.create(ErrorCategory.SQL, "The scale value '{0}' is invalid in CAST function.", scale);
				}
			}
			// DECIMAL
			else if (viewType == Types.DECIMAL)
			{
				/*
				 * Throw an error if the user specifies a scale that is larger than the precision
				 */
				int precision = resolveLength(args);

				// precision comes from args[2] and targetScale from args[3]. When neither is
				// given, both are -1 and this check passes.
				if (targetScale > precision)
				{
					throw ErrorFactory2.create(ErrorCategory.SQL, "The scale should be less than or equal to the precision.");
				}

				// Without a precision, the value's text goes to the converter with no digit
				// checks.
				if (precision > -1)
				{
					String stringValue = conv.asString(value);

					// A null or empty rendering yields zero rather than an error.
					if (stringValue == null || stringValue.equals(""))
					{
						return BigDecimal.ZERO;
					}

					boolean isPositive = true;

					if (stringValue.charAt(0) == '-')
					{
						isPositive = false;
					}

					int index;
					// dp counts the characters before the first decimal point, skipping a leading
					// minus sign. A lone 0 before the point resets dp to 0, so 0.75 and -0.5 have
					// no integer digits. Example: -123.45 gives dp = 3.
					int dp = 0;
					boolean ascending = true;
					int len = stringValue.length();

					if (isPositive)
					{
						index = 0;
					}
					else
					{
						index = 1;
					}

					// Count the digits before the decimal point
					for (int i = index; i < len; i++)
					{
						if (stringValue.charAt(i) == '.')
						{
							if (dp == 1 && i - 1 >= 0 && stringValue.charAt(i - 1) == '0')
							{
								dp = 0;
							}

							ascending = false;
						}
						else
						{
							if (ascending)
							{
								dp++;
							}
						}
					}

					// The integer digits must fit within the precision. Example: 12345.6 has dp =
					// 5 and fails for precision 4.
					if (precision >= dp)
					{
						BigDecimal result = (BigDecimal) input.getDecimalConverter().convert(stringValue, viewType, targetScale, null);

						// A missing scale counts as 0, both for the fit test and for setScale
						// below.
						if (targetScale == -1)
						{
							targetScale = 0;
						}

						// Integer digits plus scale must fit the precision. Example: 123.456 as
						// DECIMAL(5,2) gives dp = 3 and 2 <= 5 - 3. With AppendZeroSuffixToDecimal
						// on, which is the default, setScale rounds the result to 123.46. With it
						// off, the converter's value is returned without setScale.
						if (targetScale <= precision - dp)
						{
							if (ConfigUtils.toBoolean(input.getSettings().getProperty("AppendZeroSuffixToDecimal"), true))
							{
								result = result.setScale(targetScale, RoundingMode.HALF_UP);
							}

							return result;
						}
						else
						{
							throw ErrorFactory2.create(ErrorCategory.SQL, "The scale '{0}' specified in the CAST function is invalid.", targetScale);
						}
					}
					else
					{
						throw ErrorFactory2.create(ErrorCategory.SQL, "The precision '{0}' specified in the CAST function is invalid.", precision);
					}
				}
				else
				{
					return conv.convert(conv.asString(value), viewType, targetScale);
				}
			}
			// BIGINT
			else if (viewType == Types.BIGINT)
			{
				// Booleans map to 1 or 0 before any text conversion.
				if (value instanceof Boolean)
				{
					return (Boolean)value ? 1L : 0L;
				}

				String stringValue = conv.asString(value);

				// Text that BigDecimal can't parse throws NumberFormatException here, outside the
				// conversion error below.
				BigDecimal v1 = new BigDecimal(stringValue);
				BigDecimal result;

				// Values strictly between -1 and 1 become 0 here. For them, precision minus scale
				// is 0, which MathContext reads as unlimited, or negative, which MathContext
				// rejects.
				if (v1.abs().compareTo(BigDecimal.ONE) < 0)
				{
					result = BigDecimal.ZERO;
				}
				else if (v1.compareTo(BigDecimal.ZERO) < 0)
				{
					// Rounding to the count of integer digits truncates toward zero: CEILING for
					// negatives, FLOOR for positives. Example: 123.75 has precision 5 and scale 2,
					// so MathContext(3, FLOOR) gives 123; likewise -45.9 gives -45.
					result = v1.round(new MathContext(v1.precision() - v1.scale(), RoundingMode.CEILING));
				}
				else
				{
					result = v1.round(new MathContext(v1.precision() - v1.scale(), RoundingMode.FLOOR));
				}

				try
				{
					// longValueExact throws when the result lies outside the long range, and that
					// is reported as a conversion error naming the original text.
					return result.longValueExact();
				}
				catch (Exception ex)
				{
					throw SqlErrors.conversionError("The value '{0}' can't be cast to LONG.", stringValue);
				}
			}
			// INTEGER
			else if (viewType == Types.INTEGER)
			{
				if (value instanceof Boolean)
				{
					return (Boolean)value ? 1 : 0;
				}

				String stringValue = conv.asString(value);

				Double v2;

				try 
				{
					// Parsing through double accepts fractions and exponents. After the range
					// check, intValue truncates toward zero, so 12.9 gives 12 and -3.7 gives -3.
					v2 = Double.parseDouble(stringValue);
				} 
				catch (Exception ex)
				{
					throw SqlErrors.conversionError("The value '{0}' can't be cast to INTEGER.", stringValue);
				}

				if ((v2 < Integer.MIN_VALUE) || (v2 > Integer.MAX_VALUE))
				{
					throw SqlErrors.conversionError("The value '{0}' can't be cast to INTEGER.", stringValue);
				}

				return v2.intValue();
			}
			// SMALLINT
			else if (viewType == Types.SMALLINT)
			{
				if (value instanceof Boolean)
				{
					return (short)(((Boolean) value ? 1 : 0));
				}

				String stringValue = conv.asString(value);

				Float v3;

				try
				{
					v3 = Float.parseFloat(stringValue);
				}
				catch (Exception ex)
				{
					// Unlike INTEGER, a parse failure is wrapped as an SQL error rather than
					// reported as a conversion error.
					throw ErrorFactory.wrap(ex, ErrorCategory.SQL);
				}

				if ((v3 < Short.MIN_VALUE) || (v3 > Short.MAX_VALUE))
				{
					throw SqlErrors.conversionError("The value '{0}' can't be cast to SHORT", stringValue);
				}

				// shortValue truncates any fraction toward zero, as in the INTEGER branch.
				return v3.shortValue();
			}
			// DOUBLE
			else if (viewType == Types.DOUBLE)
			{
				String stringValue = conv.asString(value);

				// Only the exact lowercase texts inf and -inf are special-cased; everything else
				// goes to the converter.
				if ("inf".equals(stringValue))
				{
					return Double.POSITIVE_INFINITY;
				}
				else if ("-inf".equals(stringValue))
				{
					return Double.NEGATIVE_INFINITY;
				}

				return conv.convert(stringValue, viewType, targetScale);
			}
			// FLOAT
			else if (viewType == Types.FLOAT)
			{
				String stringValue = conv.asString(value);

				// Same infinity shortcut as DOUBLE, but producing float infinities.
				// resolveTargetType routes the name real here, while float means DOUBLE.
				if ("inf".equals(stringValue))
				{
					return Float.POSITIVE_INFINITY;
				}
				else if ("-inf".equals(stringValue))
				{
					return Float.NEGATIVE_INFINITY;
				}

				return conv.convert(stringValue, viewType, targetScale);
			}
			// VARCHAR
			else if (viewType == Types.VARCHAR)
			{
				String stringValue = null;

				if (value instanceof DateTimeHelper)
				{
					DateTimeHelper newDate = (DateTimeHelper) value;

					// Kind 1 is formatted with a date pattern and kind 2 with a time pattern,
					// which adds the fraction only when milliseconds are non-zero. Other kinds use
					// the converter's text form.
					if (1 == newDate.getKind())
					{
						stringValue = newDate.format("yyyy-MM-dd");
					}
					else if (2 == newDate.getKind())
					{
						if (newDate.getMillisecond() != 0)
						{
							stringValue = newDate.format("HH:mm:ss.fff");
						}
						else
						{
							stringValue = newDate.format("HH:mm:ss");
						}
					}
					else
					{
						stringValue = conv.asString(newDate);
					}
				}
				else if (value instanceof byte[])
				{
					// windows-1252 is a single-byte charset, so each byte yields one character.
					stringValue = new String((byte[])value, Charset.forName("windows-1252"));
				}
				else
				{
					stringValue = conv.asString(value);
				}

				if (null == stringValue)
					return null;

				int size = resolveLength(args);

				// args[2] is the length. A longer string is cut to that many characters; a shorter
				// one is returned unpadded.
				if (size != -1 && stringValue.length() > size)
				{
					return stringValue.substring(0, size);
				}

				return stringValue;
			}
			// UUID
			else if (viewType == 66647)
			{
				String stringValue;
				// Any length other than 32 is returned trimmed but otherwise unchanged. Example:
				// 0123456789abcdef0123456789abcdef becomes 01234567-89ab-cdef-0123-456789abcdef.
				stringValue = conv.asString(value).trim();

				// 32 hexadecimal digits are formatted as a UUID with hyphens separating groups of size 8-4-4-4-12
				if (stringValue.length() == 32)
				{
					String p1 = stringValue.substring(0, 8);
					String p2 = stringValue.substring(8, 12);
					String p3 = stringValue.substring(12, 16);
					String p4 = stringValue.substring(16, 20);
					String p5 = stringValue.substring(20);

					stringValue = p1 + "-" + p2 + "-" + p3 + "-" + p4 + "-" + p5;
				}

				return stringValue;
			}
			// BINARY, VARBINARY
			else if (viewType == Types.BINARY || viewType == Types.VARBINARY)
			{
				byte[] data;
				data = input.getTypeConverter().toBytes(value, null, null);

				if (data == null)
				{
					return data;
				}

				int size = resolveLength(args);

				// A longer array is cut to args[2] bytes in a fresh copy; a shorter one is
				// returned as is, without padding.
				if (size != -1 && data.length > size)
				{
					byte[] newbs = new byte[size];

					System.arraycopy(data, 0, newbs, 0, size);

					return newbs;
				}

				return data;
			}
			// LONGVARBINARY
			else if (viewType == Types.LONGVARBINARY)
			{
				throw ErrorFactory2.create(ErrorCategory.SQL, "{0} is not supported as a target type for CAST.", viewType);
			}
			else if (viewType == Types.BOOLEAN) // Boolean
			{
				String stringValue = conv.asString(value);

				// The converter is tried first. If it rejects the text, the text is read as a
				// decimal and any non-zero number means true, so 2.5 gives true and 0.00 gives
				// false. If the decimal read also fails, the converter's original exception is
				// rethrown.
				try
				{
					return conv.convert(stringValue, viewType, targetScale);
				}
				catch (Exception ex)
				{
					BigDecimal v2;

					try
					{
						// First cast to BigDecimal
						v2 = (BigDecimal)conv.convert(stringValue, Types.DECIMAL, targetScale);
					}
					catch (Exception ex2)
					{
						throw ex;
					}

					if (BigDecimal.ZERO.compareTo(v2) == 0)
					{
						return false;
					}
					else
					{
						return true;
					}
				}
			}
			else
			{
				// Any type code not handled above is converted from the value's text by the
				// converter.
				String stringValue = conv.asString(value);

				return conv.convert(stringValue, viewType, targetScale);
			}
		}

		return null;
	}

	@Override
	public boolean isSafeMode()
	{
		return safeMode;
	}

	/**
	 * Builds an argument array shaped like evaluate's from a call's parameters. Index 1 holds the
	 * type name text, indexes 2 and 3 hold their integer values or -1, and index 0 stays null
	 * because only the type arguments are needed. The result is {type code, length, scale}, with
	 * -1 for an absent length or scale.
	 */
	public static int[] resolveArgs(FunctionCall func) throws Exception
	{
		ColumnList fParams = func.getParameters();

		Object[] params = new Object[fParams.size()];

		if (fParams.size() >= 2)
		{
			params[1] = ((Expression)fParams.get(1)).getValue().stringValue((String)null);
		}

		if (fParams.size() >= 3)
		{
			params[2] = ((Expression)fParams.get(2)).getValue().intValue(-1);
		}

		if (fParams.size() >= 4)
		{
			params[3] = ((Expression)fParams.get(3)).getValue().intValue(-1);
		}

		int viewType = resolveTargetType(params);
		int length = resolveLength(params);
		int scale = resolveScale(params);

		return new int[]
				{
						viewType, length, scale
				};
	}

	/**
	 * Maps each accepted alias to one canonical name and returns TypeCodes.fromName of it. For
	 * example, nvarchar and text both become string, real becomes float, and float becomes double.
	 * The datetime prefix is tested before the date prefix, so datetime2 resolves to datetime
	 * while any other name starting with date resolves to date. longvarbinary and unknown names
	 * throw.
	 */
	public static int resolveTargetType(Object[] args) throws Exception
	{
		String data = ConfigUtils.normalize((String)args[1]);

		String viewType = "";

		if (data.equals("varchar") || data.equals("string") || data.equals("nvarchar") || data.equals("nchar") || data.equals("char") || data.equals("text") || data.equals("ntext"))
		{
			viewType = "string";
		}
		else
			if (data.equals("tinyint"))
			{
				viewType = "tinyint";
			}
			else
				if (data.equals("short") || data.equals("smallint") || data.equals("int16"))
				{
					viewType = "short";
				}
				else
					if (data.equals("int") || data.equals("integer") || data.equals("int32"))
					{
						viewType = "int";
					}
					else
						if (data.equals("long") || data.equals("bigint") || data.equals("int64"))
						{
							viewType = "long";
						}
						else
							if (data.equals("real"))
							{
								viewType = "float";
							}
							else
								if (data.equals("double") || data.equals("float"))
								{
									viewType = "double";
								}
								else
									if (data.equals("decimal") || data.equals("numeric") || data.equals("number"))
									{
										viewType = "decimal";
									}
									else
										if (data.equals("bool") || data.equals("boolean") || data.equals("bit"))
										{
											viewType = "boolean";
										}
										else
											if (data.startsWith("datetime") || data.equals("timestamp"))
											{
												viewType = "datetime";
											}
											else
												if (data.startsWith("date"))
												{
													viewType = "date";
												}
												else
													if (data.equals("time"))
													{
														viewType = "time";
													}
													else
														if (data.equals("guid") || data.equals("uuid"))
														{
															viewType = "uuid";
														}
														else
															if (data.equals("binary"))
															{
																viewType = "binary";
															}
															else
																if (data.equals("varbinary"))
																{
																	viewType = "varbinary";
																}
																else
																	if (data.equals("longvarbinary"))
																	{
																		throw ErrorFactory2.create(ErrorCategory.SQL, "{0} is not supported as a target type for CAST.", data);
																	}
																	else
																	{
																		throw ErrorFactory2.create(ErrorCategory.SQL, "Unknown datatype: {0}.", data);
																	}

		return TypeCodes.fromName(viewType);
	}

	/**
	 * Returns the user specified length or precision, or -1 if none was given.
	 */
	public static int resolveLength(Object[] args) throws Exception
	{
		try
		{
			if (args.length < 3)
			{
				return -1;
			}

			// Numbers.toInt is given -1 as its default, and any exception is rethrown wrapped as
			// an SQL error.
			return Numbers.toInt(args[2], -1);
		}
		catch (Exception ex)
		{
			throw ErrorFactory.wrap(ex, ErrorCategory.SQL);
		}
	}

	/**
	 * Returns the user specified scale, or -1 if none was given.
	 */
	public static int resolveScale(Object[] args) throws Exception
	{
		try
		{
			int viewType = resolveTargetType(args);

			// For TIMESTAMP and TIME, the single number in args[2] is the fractional-second scale.
			// For other types the scale is the fourth argument, after the precision. The type is
			// resolved again from args[1], so an unknown name surfaces here wrapped as an SQL
			// error.
			if (viewType == Types.TIMESTAMP || viewType == Types.TIME)
			{
				if (args.length >= 3)
				{
					return Numbers.toInt(args[2], -1);
				}
				else
				{
					return -1;
				}
			}
			else if (args.length < 4)
			{
				return -1;
			}
			else
			{
				return Numbers.toInt(args[3], -1);
			}
		}
		catch (Exception ex)
		{
			throw ErrorFactory.wrap(ex, ErrorCategory.SQL);
		}
	}

	/**
	 * Converts a timestamp or time span to a time value truncated to the given number of fractional digits.
	 */
	private Object convertDateTime(Object obj, int length, boolean useRSB) throws Exception
	{
		// A value that isn't a DateTimeHelper is cast to TimeSpan. Scale -1 returns it unchanged,
		// a scale from 0 to 9 truncates its nanoseconds, and larger scales keep them all.
		if (!(obj instanceof DateTimeHelper))
		{
			if (length == -1)
			{
				return obj;
			}

			if (length > -1)
			{
				TimeSpan oldTime = (TimeSpan)obj;
				int accuracy = (int)oldTime.getNanos();
				if (length <= 9)
				{
					int coefficient = (int)Math.pow(10, 9 - length);
					accuracy = accuracy / coefficient * coefficient;
				}

				return TimeSpan.of(oldTime.getHours(), oldTime.getMinutes(), oldTime.getSeconds(), accuracy);
			}
			else
			{
				throw ErrorFactory2.create(ErrorCategory.SQL, "The scale value '{0}' is invalid in CAST function.", length);
			}
		}

		DateTimeHelper dateTime = (DateTimeHelper)obj;

		if (useRSB)
		{
			// Return a time span when UseRSBTime is set
			if (length == -1)
			{
				return TimeSpan.of(dateTime.getHour(), dateTime.getMinute(), dateTime.getSecond(), dateTime.getNanos());
			}

			if (length > -1)
			{
				// Ticks modulo 10,000,000 is the count of 100 ns units within the current second,
				// and times 100 gives nanoseconds. Example: remainder 1,234,567 gives 123,456,700
				// ns, which scale 3 truncates to 123,000,000.
				int accuracy = (int)(dateTime.getTicks() % 10000000L) * 100;

				if (length <= 9)
				{
					int coefficient = (int)Math.pow(10, 9 - length);
					accuracy = accuracy / coefficient * coefficient;
				}

				return TimeSpan.of(dateTime.getHour(), dateTime.getMinute(), dateTime.getSecond(), accuracy);
			}
			else
			{
				throw ErrorFactory2.create(ErrorCategory.SQL, "The scale value '{0}' is invalid in CAST function.", length);
			}
		}

		// Otherwise return a time value

		if (length == -1)
		{
			DateTimeHelper time = DateTimeFactory.createTime(dateTime.getHour(), dateTime.getMinute(), dateTime.getSecond(), dateTime.getMillisecond());

			// Nanoseconds are copied onto the time value only when non-zero.
			int xaccuracy = dateTime.getNanos();
			if (xaccuracy != 0)
			{
				time.setNanos(xaccuracy);
			}

			return time;
		}

		if (length > -1)
		{
			int xaccuracy = dateTime.getNanos();

			// Scale 9 or more keeps every digit. Example: 123,456,789 ns at scale 5 truncates to
			// 123,450,000. createTime gets 123 ms, and because 450,000 ns remain below the
			// millisecond, the full nanoseconds are set as well.
			if (length < 9)
			{
				int coefficient = (int)Math.pow(10, 9 - length);
				xaccuracy = xaccuracy / coefficient * coefficient;
			}

			DateTimeHelper time = DateTimeFactory.createTime(dateTime.getHour(), dateTime.getMinute(), dateTime.getSecond(), xaccuracy / 1000000);

			if ((xaccuracy % 1000000) > 0)
			{
				time.setNanos(xaccuracy);
			}

			return time;
		}

		// Reached only for scales below -1.
		throw ErrorFactory2.create(ErrorCategory.SQL, "The scale value '{0}' is invalid in CAST function.", length);
	}

	/**
	 * Returns the time span parse options, created once and cached.
	 */
	private TimeSpan.ParseOptions getParser()
	{
		// The options are set on the first call only, so each instance parses with
		// allowOptionalParts off every time.
		if (cachedParser == null)
		{
			cachedParser = TimeSpan.createParseOptions();
			cachedParser.allowOptionalParts = false;
		}

		return cachedParser;
	}
}
