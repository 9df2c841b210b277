/*
 * Describes a person class whose members are a name, an age, a four-byte id and a list of items
 * that each carry a price. It then fills one root object of that class and prints its values, the
 * path of a list element and the text form of the id. Last, it shows a put that breaks the age
 * range being refused with an exception.
 */
import com.elbelio.lanvivan.data.SanAttrs;
import com.elbelio.lanvivan.data.SanClassImpl;
import com.elbelio.lanvivan.data.SanDataException;
import com.elbelio.lanvivan.data.SanList;
import com.elbelio.lanvivan.data.SanObject;

/**
 * Builds a small shape and a tree of that shape. Run after the build with
 * java -cp target/classes example/Example.java
 */
public class Example {
	public static void main(String[] args) throws SanDataException {
		// A null parent makes this a root class; each class built below joins its parent's members
		// in the order of these calls.
		SanClassImpl person = new SanClassImpl(null, "person", "Object", null);
		new SanClassImpl(person, "name", "String", new SanAttrs().put("max", 20).put("min", 1));
		new SanClassImpl(person, "age", "int", new SanAttrs().put("max", 150).put("min", 0));
		new SanClassImpl(person, "id", "byte[]", new SanAttrs().put("length", 4));
		// Members of the items class describe every element of the list.
		SanClassImpl items = new SanClassImpl(person, "items", "List", null);
		new SanClassImpl(items, "price", "double", new SanAttrs().put("max", null).put("min", 0d));

		SanObject root = person.newObj();
		root.putString("name", "Alice");
		root.putInt("age", 30);
		root.putByteArray("id", new byte[] { 1, 2, 10, -1 });
		// The list comes from the root object, so its elements get the price member of the items
		// class.
		SanList list = root.newList("items");
		list.newObj().putDouble("price", 9.5);
		SanObject second = list.newObj();
		second.putDouble("price", 12.25);

		System.out.println("name=" + root.getString("name") + ", age=" + root.getInt("age"));
		System.out.println("items=" + list.size() + ", second price=" + second.getDouble("price"));
		// The second element sits at index 1 of items, so its path ends in items[1].
		System.out.println("second element path=" + second.objPath());
		System.out.println("id as text=" + root.getMemberToString("id"));
		try {
			// The age class allows at most 150, so 200 is refused; the message starts with the
			// error code and a colon.
			root.putInt("age", 200);
		}
		catch (SanDataException e) {
			System.out.println("rejected: " + e.getMessage());
		}
	}
}
