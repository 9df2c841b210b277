/*
 * Exercises the library from another package, the way a caller does. shape() builds a person class
 * of twelve members, and tree() fills one object of it with fixed values. Each test reads or
 * writes through SanObject and SanList and then checks the results, the returned previous values
 * and the error codes. The attribute tests at the end pin the range, allowed-value and length
 * rules that the typed puts follow.
 */
package com.elbelio.lanvivan.data.client;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.BitSet;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import com.elbelio.lanvivan.data.SanAttrs;
import com.elbelio.lanvivan.data.SanClassImpl;
import com.elbelio.lanvivan.data.SanDataErrorCode;
import com.elbelio.lanvivan.data.SanDataException;
import com.elbelio.lanvivan.data.SanList;
import com.elbelio.lanvivan.data.SanObject;

/**
 * Uses the library as a caller outside its package does, then checks the rules it rests on.
 */
class SanObjectTest {
	/**
	 * Members are indexed in creation order: age is 0, name is 6, address is 10 and items is 11.
	 * rgb has a length of 3 and a max and min for each position.
	 */
	static SanClassImpl shape() {
		SanClassImpl person = new SanClassImpl(null, "person", "Object", null);
		new SanClassImpl(person, "age", "int", new SanAttrs().put("max", 150).put("min", 0));
		new SanClassImpl(person, "level", "int", new SanAttrs().put("max", null).put("min", null).put("allowed", new int[] { 1, 500 }));
		new SanClassImpl(person, "count", "long", new SanAttrs().put("max", 10L).put("min", -10L));
		new SanClassImpl(person, "ratio", "float", new SanAttrs().put("max", 1f));
		new SanClassImpl(person, "score", "double", new SanAttrs().put("max", null).put("min", 0d));
		new SanClassImpl(person, "active", "boolean", null);
		new SanClassImpl(person, "name", "String", new SanAttrs().put("max", 5).put("min", 1));
		new SanClassImpl(person, "flags", "BitSet", new SanAttrs().put("max", 8));
		new SanClassImpl(person, "rgb", "int[]", new SanAttrs().put("length", 3).put("max", new int[] { 255, 255, 9 }).put("min", new int[] { 0, 0, -9 }));
		new SanClassImpl(person, "id", "byte[]", new SanAttrs().put("length", 2));
		SanClassImpl address = new SanClassImpl(person, "address", "Object", null);
		new SanClassImpl(address, "city", "String", null);
		SanClassImpl items = new SanClassImpl(person, "items", "List", null);
		new SanClassImpl(items, "price", "double", null);
		return person;
	}

	/**
	 * Checks only the message prefix, because newException formats the message as code, colon and
	 * detail.
	 */
	static void assertCode(SanDataErrorCode code, Executable call) {
		SanDataException e = assertThrows(SanDataException.class, call);
		assertTrue(e.getMessage().startsWith(code + ": "), e.getMessage());
	}

	/**
	 * Each call builds a separate tree with the same values, so the compare, clone and
	 * serialization tests can compare against a fresh one.
	 */
	static SanObject tree() throws SanDataException {
		SanObject p = shape().newObj();
		p.putInt("age", 30);
		p.putIntArray("rgb", new int[] { 1, 2, 3 });
		p.newObj("address").putString("city", "Oslo");
		SanList items = p.newList("items");
		items.newObj().putDouble("price", 1.5);
		items.newObj().putDouble("price", 2.5);
		return p;
	}

	@Test
	void describeShapeAndReadItBackThroughANode() throws SanDataException {
		SanObject p = shape().newObj();
		assertEquals("person", p.key());
		assertEquals("Object", p.type());
		assertEquals("person", p.path());
		assertEquals(List.of("age", "level", "count", "ratio", "score", "active", "name", "flags", "rgb", "id", "address", "items"),
				p.memberKeyList());
		assertEquals(12, p.numberOfMembers());
		// address is the eleventh member created, so its index is 10.
		assertEquals(10, p.memberIndex("address"));
		assertEquals("person.address.city", p.memberClass("address").memberClass(0).path());
		assertEquals(1, p.memberClass(1).index());
		assertEquals("String", p.memberClassList().get(6).type());
		// get reads by position: max was put first. Position 2 lies past the two entries, so it
		// gives null.
		assertEquals(150, p.memberClass("age").attrs().get(0));
		assertNull(p.memberClass("age").attrs().get(2));
		assertEquals(0, p.memberClass("age").attr("min"));
		// A key that is present with a null value gives null; only an absent key throws.
		assertNull(p.memberClass("level").attr("max"));
		assertSame(p.memberClass("address").parentClass(), p.memberClass("items").parentClass());
		assertCode(SanDataErrorCode.INVALID_KEY, () -> p.memberIndex("nope"));
		assertCode(SanDataErrorCode.INVALID_KEY, () -> p.memberClass("nope"));
		assertCode(SanDataErrorCode.INVALID_KEY, () -> p.memberClass("age").attr("nope"));
		assertCode(SanDataErrorCode.INVALID_KEY, () -> p.getInt("nope"));
	}

	@Test
	void createRootAndNestedObjects() throws SanDataException {
		SanObject p = shape().newObj();
		assertNull(p.getObj("address"));
		SanObject address = p.newObj("address");
		assertSame(address, p.getObj("address"));
		assertSame(p, address.parentDataNode());
		assertNull(p.parentDataNode());
		assertEquals("person", p.objPath());
		assertEquals("person.address", address.objPath());
		// Creating an object that already exists puts a new one in its place.
		assertNotSame(address, p.newObj("address"));
		assertSame(p.getObj("address"), p.deleteObj("address"));
		assertNull(p.getObj("address"));
		// The object calls are refused on members whose type is not Object.
		assertCode(SanDataErrorCode.INVALID_TYPE, () -> p.newObj("age"));
		assertCode(SanDataErrorCode.INVALID_TYPE, () -> p.getObj("items"));
		assertCode(SanDataErrorCode.INVALID_TYPE, () -> p.deleteObj("name"));
	}

	@Test
	void listsOfObjects() throws SanDataException {
		SanObject p = shape().newObj();
		assertNull(p.getList("items"));
		SanList items = p.newList("items");
		assertSame(items, p.getList("items"));
		assertEquals("person.items", items.objPath());
		SanObject first = items.newObj();
		SanObject second = items.newObj();
		second.putDouble("price", 2.5);
		assertEquals(2, items.size());
		assertSame(second, items.getObj(1));
		assertEquals(2.5, items.getObj(1).getDouble("price"));
		assertSame(items, first.parentDataNode());
		first.putDouble("price", 2.5);
		// The two elements are equal, and each still names its own index.
		assertEquals(first, second);
		assertEquals("person.items[0]", first.objPath());
		assertEquals("person.items[1]", second.objPath());
		assertSame(items, p.deleteList("items"));
		assertNull(p.getList("items"));
		assertCode(SanDataErrorCode.INVALID_TYPE, () -> p.newList("address"));
		assertCode(SanDataErrorCode.INVALID_TYPE, () -> p.getList("age"));
		assertCode(SanDataErrorCode.INVALID_TYPE, () -> p.deleteList("age"));
	}

	@Test
	void typedValuesAndUnsetDefaults() throws SanDataException {
		SanObject p = shape().newObj();
		// Unset members read as defaults: zero, false, an empty string, an empty BitSet and zeroed
		// arrays of the declared length (3 for rgb, 2 for id).
		assertEquals(0, p.getInt("age"));
		assertEquals(0L, p.getLong("count"));
		assertEquals(0f, p.getFloat("ratio"));
		assertEquals(0d, p.getDouble("score"));
		assertFalse(p.getBoolean("active"));
		assertEquals("", p.getString("name"));
		assertEquals(new BitSet(), p.getBitSet("flags"));
		assertArrayEquals(new int[3], p.getIntArray("rgb"));
		assertArrayEquals(new byte[2], p.getByteArray("id"));

		// A put returns the previous value; the first returns the default 0 and the second returns
		// 30.
		assertEquals(0, p.putInt("age", 30));
		assertEquals(30, p.putInt("age", 31));
		assertEquals(0L, p.putLong("count", -10L));
		assertEquals(0f, p.putFloat("ratio", 0.5f));
		assertEquals(0d, p.putDouble("score", 2.5));
		assertFalse(p.putBoolean("active", true));
		assertEquals("", p.putString("name", "Ann"));
		BitSet flags = new BitSet();
		flags.set(7);
		assertEquals(new BitSet(), p.putBitSet("flags", flags));
		assertArrayEquals(new int[3], p.putIntArray("rgb", new int[] { 255, 0, -9 }));
		assertArrayEquals(new byte[2], p.putByteArray("id", new byte[] { 1, -1 }));

		assertEquals(31, p.getInt("age"));
		assertEquals(-10L, p.getLong("count"));
		assertEquals(0.5f, p.getFloat("ratio"));
		assertEquals(2.5, p.getDouble("score"));
		assertTrue(p.getBoolean("active"));
		assertEquals("Ann", p.getString("name"));
		assertEquals(flags, p.getBitSet("flags"));
		assertArrayEquals(new int[] { 255, 0, -9 }, p.getIntArray("rgb"));
		assertArrayEquals(new byte[] { 1, -1 }, p.getByteArray("id"));
		// The typed accessor must match the member type.
		assertCode(SanDataErrorCode.INVALID_TYPE, () -> p.getLong("age"));
		assertCode(SanDataErrorCode.INVALID_TYPE, () -> p.putString("age", "x"));
	}

	@Test
	void untypedAccess() throws SanDataException {
		SanObject p = shape().newObj();
		// Untyped access reports an unset member as null, while the typed getters give defaults.
		assertNull(p.getMember("age"));
		assertEquals(0, p.putMember("age", 7));
		assertEquals(7, p.getMember("age"));
		// The previous value is the default two-byte array.
		assertArrayEquals(new byte[2], (byte[]) p.putMember("id", new byte[] { 3, 4 }));
		// A null value is not stored.
		assertNull(p.putMember("age", null));
		assertEquals(7, p.getInt("age"));
		// The value's class must match exactly, so a Long is refused for an int member.
		assertCode(SanDataErrorCode.INVALID_TYPE, () -> p.putMember("age", 7L));
		assertCode(SanDataErrorCode.INVALID_TYPE, () -> p.putMember("name", new Object()));
		// Object and List members are refused as unsupported, even with a null value.
		assertCode(SanDataErrorCode.UNSUPPORTED_TYPE, () -> p.putMember("address", 1));
		assertCode(SanDataErrorCode.UNSUPPORTED_TYPE, () -> p.putMember("items", null));
		// 151 is above the age max of 150.
		assertCode(SanDataErrorCode.INVALID_VALUE, () -> p.putMember("age", 151));
	}

	@Test
	void textFormOfEveryValueType() throws SanDataException {
		SanObject p = shape().newObj();
		// Each row holds a key, the text to parse and the text that parseAndPutMember is expected
		// to return as the previous (default) value.
		String[][] cases = { { "age", "42", "0" }, { "level", "500", "0" }, { "count", "-3", "0" },
				{ "ratio", "0.25", "0.0" }, { "score", "1.5E10", "0.0" }, { "active", "true", "false" },
				{ "name", "Bo", "" }, { "flags", "{1, 7}", "{}" }, { "rgb", "[1, 2, -3]", "[0, 0, 0]" },
				{ "id", "0A-FF", "00-00" } };
		for (String[] c : cases) {
			// Unset members have no text form.
			assertNull(p.getMemberToString(c[0]), c[0]);
			assertEquals(c[2], p.parseAndPutMember(c[0], c[1]), c[0]);
			assertEquals(c[1], p.getMemberToString(c[0]), c[0]);
		}
		// id also takes a bracketed list of signed bytes, and it returns the hex text it replaces.
		assertEquals("0A-FF", p.parseAndPutMember("id", "[127, -128]"));
		assertArrayEquals(new byte[] { 127, -128 }, p.getByteArray("id"));
		// Spaces around the text and lower-case hex are accepted: a-f gives 10 and 15.
		p.parseAndPutMember("id", " a-f ");
		assertArrayEquals(new byte[] { 10, 15 }, p.getByteArray("id"));
		// Rejected texts: trailing letters, an empty string, a BitSet without braces, an empty
		// array slot, 128 (past the byte range), three hex digits and null.
		for (String[] bad : new String[][] { { "age", "4x" }, { "count", "" }, { "flags", "1, 7" }, { "rgb", "[1,,3]" },
				{ "id", "[128, 0]" }, { "id", "0A-FFF" }, { "name", null } }) {
			assertCode(SanDataErrorCode.INVALID_VALUE_FORMAT, () -> p.parseAndPutMember(bad[0], bad[1]));
		}
		// Text that parses but breaks the range gives INVALID_VALUE, not a format error.
		assertCode(SanDataErrorCode.INVALID_VALUE, () -> p.parseAndPutMember("age", "151"));
		assertCode(SanDataErrorCode.UNSUPPORTED_TYPE, () -> p.getMemberToString("items"));
		assertCode(SanDataErrorCode.UNSUPPORTED_TYPE, () -> p.parseAndPutMember("address", "x"));
	}

	@Test
	void compareTrees() throws SanDataException {
		SanObject a = tree();
		SanObject b = tree();
		assertEquals(a, b);
		// Equal trees must give equal hash codes.
		assertEquals(a.hashCode(), b.hashCode());
		b.getObj("address").putString("city", "Rome");
		assertNotEquals(a, b);
		SanObject c = tree();
		c.getList("items").getObj(1).putDouble("price", 9);
		assertNotEquals(a, c);
		SanObject d = tree();
		d.getList("items").newObj();
		assertNotEquals(a, d);
		SanObject e = tree();
		e.putIntArray("rgb", new int[] { 1, 2, 4 });
		assertNotEquals(a, e);
		// The same values under a shape of another structure are unequal.
		SanClassImpl one = new SanClassImpl(null, "a", "Object", null);
		new SanClassImpl(one, "x", "int", null);
		SanClassImpl two = new SanClassImpl(null, "a", "Object", null);
		new SanClassImpl(two, "y", "int", null);
		assertNotEquals(one.newObj(), two.newObj());
		// Separate calls build distinct instances that compare equal by structure.
		assertEquals(shape(), shape());
		assertEquals(shape().hashCode(), shape().hashCode());
	}

	@Test
	void deepCopyTree() throws SanDataException {
		SanObject original = tree();
		SanObject copy = original.clone();
		assertEquals(original, copy);
		assertNull(copy.parentDataNode());
		SanObject element = copy.getList("items").getObj(1);
		assertEquals("person.items[1]", element.objPath());
		// The element's parent is the copied list, and that list's parent is the copy.
		assertSame(copy, element.parentDataNode().parentDataNode());
		assertSame(copy, copy.getObj("address").parentDataNode());
		copy.getObj("address").putString("city", "Rome");
		element.putDouble("price", 9);
		// Every change below goes through the copy, including writing into the array read from it;
		// the original must still equal a fresh tree.
		copy.getIntArray("rgb")[0] = 7;
		copy.getList("items").newObj();
		assertEquals(tree(), original);
	}

	@Test
	void writeTreeOutAndReadItBack() throws Exception {
		SanObject original = tree();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(original);
		}
		SanObject read;
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			read = (SanObject) in.readObject();
		}
		assertEquals(original, read);
		// The path still resolves after reading back, so the parent links come through.
		assertEquals("person.items[1]", read.getList("items").getObj(1).objPath());
		// The attributes come back with the classes: age is still capped at 150, and rgb's third
		// position at 9.
		assertCode(SanDataErrorCode.INVALID_VALUE, () -> read.putInt("age", 151));
		assertCode(SanDataErrorCode.INVALID_VALUE, () -> read.putIntArray("rgb", new int[] { 1, 2, 10 }));
	}

	// The attribute rules that the typed values rest on

	@Test
	void intRangeIsInclusiveAndAllowedValuesReplaceIt() throws SanDataException {
		// Both bounds are inclusive.
		SanObject p = shape().newObj();
		p.putInt("age", 150);
		p.putInt("age", 0);
		assertCode(SanDataErrorCode.INVALID_VALUE, () -> p.putInt("age", 151));
		assertCode(SanDataErrorCode.INVALID_VALUE, () -> p.putInt("age", -1));
		// Refused puts leave the last accepted value, 0.
		assertEquals(0, p.getInt("age"));
		// level has no max or min, but its allowed list {1, 500} accepts 500 and refuses 2.
		p.putInt("level", 500);
		assertCode(SanDataErrorCode.INVALID_VALUE, () -> p.putInt("level", 2));
		// count is bounded by 10 and -10.
		assertCode(SanDataErrorCode.INVALID_VALUE, () -> p.putLong("count", 11L));
		assertCode(SanDataErrorCode.INVALID_VALUE, () -> p.putLong("count", -11L));
	}

	@Test
	void floatingBoundsDefaultToTheFiniteRange() throws SanDataException {
		SanObject p = shape().newObj();
		// ratio sets only a max, so any finite value below it passes; negative infinity does not.
		p.putFloat("ratio", -1e30f);
		p.putFloat("ratio", 1f);
		assertCode(SanDataErrorCode.INVALID_VALUE, () -> p.putFloat("ratio", 1.01f));
		assertCode(SanDataErrorCode.INVALID_VALUE, () -> p.putFloat("ratio", Float.NEGATIVE_INFINITY));
		p.putDouble("score", Double.MAX_VALUE);
		// NaN is accepted and stored.
		p.putDouble("score", Double.NaN);
		assertTrue(Double.isNaN(p.getDouble("score")));
		// Infinity is refused even though max is null; min 0 refuses -0.1.
		assertCode(SanDataErrorCode.INVALID_VALUE, () -> p.putDouble("score", Double.POSITIVE_INFINITY));
		assertCode(SanDataErrorCode.INVALID_VALUE, () -> p.putDouble("score", -0.1));
	}

	@Test
	void lengthsOfStringsBitSetsAndArrays() throws SanDataException {
		SanObject p = shape().newObj();
		// name allows 1 to 5 characters: "abcde" passes, while six characters or none are refused.
		p.putString("name", "abcde");
		assertCode(SanDataErrorCode.INVALID_VALUE, () -> p.putString("name", "abcdef"));
		assertCode(SanDataErrorCode.INVALID_VALUE, () -> p.putString("name", ""));
		BitSet flags = new BitSet();
		// With max 8, setting bit 8 is refused and bit 7 passes.
		flags.set(8);
		assertCode(SanDataErrorCode.INVALID_VALUE, () -> p.putBitSet("flags", flags));
		flags.clear(8);
		flags.set(7);
		p.putBitSet("flags", flags);
		// rgb needs exactly three values and checks each position: 256 exceeds 255 at index 1, and
		// -10 is below -9 at index 2.
		assertCode(SanDataErrorCode.INVALID_VALUE, () -> p.putIntArray("rgb", new int[] { 1, 2 }));
		assertCode(SanDataErrorCode.INVALID_VALUE, () -> p.putIntArray("rgb", new int[] { 0, 256, 0 }));
		assertCode(SanDataErrorCode.INVALID_VALUE, () -> p.putIntArray("rgb", new int[] { 0, 0, -10 }));
		// id needs exactly two bytes.
		assertCode(SanDataErrorCode.INVALID_VALUE, () -> p.putByteArray("id", new byte[3]));
	}
}
