/*
 * Serializes values, collections and argument lists to a DataWriter and reads them back from a
 * DataReader in the same field order. Each value starts with a kind code and an id, followed by a
 * kind-specific payload. The code -1 marks a null value and -2 an aggregator state, so readValue
 * checks those markers before the kind codes. Collections and argument lists write their header
 * fields, then a count, then each element through writeValue. readNode uses readCollection for
 * embedded type info.
 */
package ObroVia;

import java.math.BigDecimal;
import java.math.BigInteger;

import ObroVia.DataTypes.Kind;

public class ValueCodec implements Codec {

	@Override
	public void writeCollection(DataWriter out, CollectionValue src) throws Exception {
		out.write(src.getId());
		out.write(src.getMeta());
		int[] vals = src.getFirstInts();
		// Length -1 encodes a null array, which keeps it distinct from an empty array written as
		// length 0. readCollection restores null for any negative length.
		if (vals == null) {
			out.write(-1);
		} else {
			out.write(vals.length);
			for (int i = 0; i < vals.length; i++) {
				out.write(vals[i]);
			}
		}
		vals = src.getSecondInts();
		if (vals == null) {
			out.write(-1);
		} else {
			out.write(vals.length);
			for (int i = 0; i < vals.length; i++) {
				out.write(vals[i]);
			}
		}		
		int cnt = src.size();
		out.write(cnt);
		for (int i = 0; i < cnt; i++) {
			writeValue(out, src.get(i));
		}
	}
	
	@Override
	public CollectionValue readCollection(DataReader in) throws Exception {
		int id = in.readInt();
		boolean meta = in.readBoolean();
		int firstLength = in.readInt();
		int[] first = null;
		if (firstLength >= 0) {
			first = new int[firstLength];
			for (int i = 0; i < firstLength; i++) {
				first[i] = in.readInt();
			}
		}
		int secondLength = in.readInt();
		int[] second = null;
		if (secondLength >= 0) {
			second = new int[secondLength];
			for (int i = 0; i < secondLength; i++) {
				second[i] = in.readInt();
			}
		}		
		// The collection is created from the header before its elements, which are appended in the
		// order they were written.
		MutableCollection res = CollectionFactory.create(meta, "", null, first, second, id);
		int cnt = in.readInt();
		for (int i = 0; i < cnt; i++) {			
			res.add(readValue(in));
		}
		return res;
	}
	
	@Override
	public void writeNode(DataWriter out, ArgList src) throws Exception {
		// A leading flag tells readNode which list class to rebuild. Typed lists also carry a kind
		// and optional type info before the element count.
		boolean typed = src instanceof TypedArgList;
		out.write(typed);
		out.write(src.getTag());
		out.write(src.getSubtype());
		if (typed) {
			TypedArgList listTyped = (TypedArgList) src;
			out.write(listTyped.getKind());
			TypeInfo ti = listTyped.getTypeInfo();
			boolean hasTypeInfo = ti != null;
			out.write(hasTypeInfo);
			if (hasTypeInfo) {
				writeCollection(out, ti);
			}
		}		
		int cnt = src.size();
		out.write(cnt);
		for (int i = 0; i < cnt; i++) {
			writeValue(out, src.get(i));
		}
	}
	
	@Override
	public ArgList readNode(DataReader in) throws Exception {
		boolean typed = in.readBoolean();
		int tag = in.readInt();
		int subType = in.readInt();
		if (typed) {
			boolean kind = in.readBoolean();
			TypeInfo ti = null;
			boolean hasTypeInfo = in.readBoolean();
			if (hasTypeInfo) {
				// The type info was written by writeCollection, so it is read back through
				// readCollection and cast.
				ti = (TypeInfo) readCollection(in);
			}
			int cnt = in.readInt();
			TypedArgList res = new TypedArgList(tag, kind, ti);
			res.setSubtype(subType);
			for (int i = 0; i < cnt; i++) {
				res.add(readValue(in));
			}
			return res;
		} else {
			int cnt = in.readInt();
			PlainArgList res = new PlainArgList(tag, cnt);
			res.setSubtype(subType);
			for (int i = 0; i < cnt; i++) {
				res.add(readValue(in));
			}
			return res;
		}
	}
	
	/**
	 * Tag numbers must stay in step with readTypeTag. Any state class not listed writes 0, which
	 * reads back as an UnknownState.
	 */
	private void writeTypeTag(DataWriter out, AggregatorState st) throws Exception {
		if (st instanceof MinState) {
			out.write(3);
		} else if (st instanceof SumState) {
			out.write(2);
		} else if (st instanceof CountState) {
			out.write(1);
		} else if (st instanceof MaxState) {
			out.write(4);
		} else if (st instanceof LongValueState) {
			out.write(5);
		} else if (st instanceof DoubleValueState) {
			out.write(6);
		} else if (st instanceof FirstState) {
			out.write(7);
		} else if (st instanceof LastState) {
			out.write(8);
		} else if (st instanceof NullState) {
			out.write(9);
		} else {
			out.write(0);
		}
	}
	
	/**
	 * Builds an empty state of the tagged class; readValue sets its value afterwards, if there is
	 * one.
	 */
	private AggregatorState readTypeTag(DataReader in) throws Exception {
		int value = in.readInt();
		if (value == 1) {
			return new CountState();
		} else if (value == 2) {
			return new SumState();
		} else if (value == 3) {
			return new MinState();
		} else if (value == 4) {
			return new MaxState(null);
		} else if (value == 5) {
			return new LongValueState(1L);
		} else if (value == 6) {
			return new DoubleValueState(0.0d);
		} else if (value == 7) {
			return new FirstState();
		} else if (value == 8) {
			return new LastState();
		} else if (value == 9) {
			return new NullState();
		}
		return new UnknownState(null);
	}
	
	private void writeValue(DataWriter out, Value src) throws Exception {
		// A Java null is written as marker -1 with id -99, so it reads back as a null-valued
		// TypedValue with id -99, not as null.
		if (src == null) {
			out.write(-1);
			out.write(-99);
			return;
		}
		if (src instanceof AggregatorState) {
			AggregatorState st = (AggregatorState) src;
			out.write(-2);
			writeTypeTag(out, st);
			Object state = st.getValue();
			// The state's current value is wrapped with the state's id and written as a nested
			// value; a null value becomes the -1/-99 pair.
			Value stateValue = state == null ? null : new TypedValue(state, st.getId(), false);
			writeValue(out, stateValue);
			return;
		} else if (src.isNull()) {
			out.write(-1);
			int id = src.getId();
			out.write(id);			
			return;
		}		
		int kind = src.getKindCode();
		out.write(kind);
		int id = src.getId();
		out.write(id);
		Object value = src.getValue();
		if (kind == Kind.INT8.getCode()) {
			out.write(((Byte) value).intValue());
		} else if (kind == Kind.INT16.getCode()) {
			out.write(((Short) value).intValue());
		} else if (kind == Kind.INT32.getCode()) {
			out.write(((Integer) value).intValue());
		} else if (kind == Kind.UINT8.getCode()) {
			// Unsigned kinds are widened by masking: byte -1 is written as 255, short -1 as 65535,
			// and int -1 as the long 4294967295.
			out.write(((Byte) value).byteValue() & 255);
		} else if (kind == Kind.UINT16.getCode()) {
			out.write(((Short) value).shortValue() & 65535);
		} else if (kind == Kind.INT64.getCode()) {
			out.write(((Long) value).longValue());
		} else if (kind == Kind.UINT32.getCode()) {
			out.write(((Integer) value).intValue() & 4294967295L);
		} else if (kind == Kind.UINT64.getCode()) {
			out.write(((Long) value).longValue());
		} else if (kind == Kind.FLOAT32.getCode()) {
			out.write(((Float) value).doubleValue());
		} else if (kind == Kind.FLOAT64.getCode()) {
			out.write(((Double) value).doubleValue());
		}  else if (kind == Kind.STRING.getCode()) {
			out.write((String) value);
		}  else if (kind == Kind.BOOLEAN.getCode()) {
			out.write(((Boolean) value).booleanValue());
		} else if (kind == Kind.DATETIME.getCode()) {
			// Date-time fields are written in a fixed order: year, month, day, hour, minute,
			// second, nanoseconds, zone offset, calendar type. readValue reads them back in the
			// same order.
			DateTimeHelper dto = (DateTimeHelper) value;
			out.writeFlag(dto.getYear());
			out.writeExtra(dto.getMonth());
			out.writeExtra(dto.getDay());
			out.writeExtra(dto.getHour());
			out.writeExtra(dto.getMinute());
			out.writeExtra(dto.getSecond());
			out.write(dto.getNanos());
			out.write(dto.getTimeZone());
			out.writeExtra(dto.getCalendarType());			
		} else if (kind == Kind.DECIMAL.getCode()) {
			// Stored as the scale plus the unscaled value's two's-complement bytes; 12.34 becomes
			// scale 2 and 1234, which is bytes 0x04 0xD2.
			BigDecimal bd = (BigDecimal) value;
			out.write(bd.scale());
			out.write(bd.unscaledValue().toByteArray());
		} else if (kind == Kind.BINARY.getCode()) {
			out.write((byte[]) value);
		} else if (kind == Kind.UUID.getCode()) {
			UuidValue uuid = (UuidValue) value;
			out.write(uuid.toString());
		}else {
			out.write(value.toString());
		}
	}
	
	private Value readValue(DataReader in) throws Exception {
		int kindCode = in.readInt();
		// Covers both null markers; a plain null written as -1/-99 returns a TypedValue with no
		// value and id -99.
		if (kindCode == -1) {
			int id = in.readInt();
			return new TypedValue(null, id, false);
		}
		if (kindCode == -2) {
			// aggregate state type
			AggregatorState st = readTypeTag(in);
			Value stateValue = readValue(in);
			// A nested null leaves the new state without a value.
			if (stateValue != null && !stateValue.isNull()) {
				st.setValue(stateValue.getValue());
			}			
			return st;
		}
		int id = in.readInt();
		Object value = null;
		if (kindCode == Kind.INT8.getCode()) {
			value = Byte.valueOf((byte) in.readInt());
		} else if (kindCode == Kind.INT16.getCode()) {
			value = Short.valueOf((short) in.readInt());
		} else if (kindCode == Kind.INT32.getCode()) {
			value = Integer.valueOf(in.readInt());
		} else if (kindCode == Kind.INT64.getCode()) {
			value = Long.valueOf(in.readLong());
		} else if (kindCode == Kind.FLOAT32.getCode()) {
			value = Float.valueOf((float) in.readDouble());
		} else if (kindCode == Kind.FLOAT64.getCode()) {
			value = Double.valueOf(in.readDouble());
		} else if (kindCode == Kind.STRING.getCode()) {
			value = in.readString();
		} else if (kindCode == Kind.BOOLEAN.getCode()) {
			value = Boolean.valueOf(in.readBoolean());
		} else if (kindCode == Kind.DATETIME.getCode()) {		
			int yr = in.readShortInt();
			int mt = in.readSmallInt();
			int dy = in.readSmallInt();
			int hr = in.readSmallInt();
			int mi = in.readSmallInt();
			int sc = in.readSmallInt();
			int ns = in.readInt();
			int tz = in.readInt();			
			// The zone offset in seconds is split into hours, minutes and seconds: 19800 gives 5,
			// 30 and 0, and -19800 gives -5, -30 and 0, because Java division truncates.
			int h = tz / 3600;
			int m = (tz % 3600) / 60;
			int s = tz % 60;
			int calType = in.readSmallInt();
			DateTimeHelper dto;
			// Calendar type 1 builds a date-only object. Other types keep the time, using ns /
			// 1000000 as milliseconds (123456789 gives 123) and setting the full nanoseconds
			// afterwards.
			if (calType == 1) {
				dto = new DateTimeHelper(yr, mt, dy);
			} else {
				dto = new DateTimeHelper(yr, mt, dy, hr, mi, sc, ns / 1000000);
				dto.setNanos(ns);				
			}
			dto.setTime(h, m, s);
			dto.setMode(calType);
			value = dto;
		} else if (kindCode == Kind.DECIMAL.getCode()) {
			int scale = in.readInt();
			byte[] data = in.readBytes();
			value = new BigDecimal(new BigInteger(data), scale);			
		} else if (kindCode == Kind.BINARY.getCode()) {
			value = in.readBytes();
		} else if (kindCode == Kind.UUID.getCode()) {
			String uuid = in.readString();
			value = UuidValue.parse(uuid);			
		} else if (kindCode == Kind.UINT8.getCode()) {
			value = Byte.valueOf((byte) in.readInt());
		} else if (kindCode == Kind.UINT16.getCode()) {
			value = Short.valueOf((short) in.readInt());
		} else if (kindCode == Kind.UINT32.getCode()) {
			// UINT32 was written as a long, so it is read as one and cast back to int, which turns
			// 4294967295 into -1.
			value = Integer.valueOf((int) in.readLong());
		} else if (kindCode == Kind.UINT64.getCode()) {
			value = Long.valueOf(in.readLong());
		} else {
			value = in.readString();
		}
		return new TypedValue(value, id, false);
	}
	
}
