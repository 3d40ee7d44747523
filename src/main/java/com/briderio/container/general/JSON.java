package com.briderio.container.general;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Wraps one value in element: null (empty), a Gson JsonElement, a raw String, a boxed Integer,
 * Long, Float, Double or Boolean, or a LinkedList or HashMap whose entries may be nested JSON
 * objects. Reads on an empty or mismatched object return empty results or null instead of
 * throwing.
 */
@SuppressWarnings("unused")
public class JSON implements Iterable<JSON>
{
    /**
     * This constructor is basically useless, it only initializes this object to be empty. <br> If you want another
     * JSON object inside an existing one, either do this: <code>
     *     myJson.set("keyName", JSON.Object()); // or JSON.Array()
     * </code><br> Or do this: <code>
     *     myJson.set("keyName", new JSON(myNewObject));
     * </code><br> Or do this: <code>
     *     myJson.set("keyName", myNewObject);
     * </code><br> These all do the same. If you want to create a primitive object, use JSON.Primitive(<something>))
     */
    public JSON()
    {
        // An empty object ignores set(String, JSON) and set(int, JSON), while set(String, Object)
        // and push() turn it into a map or a list.
        element = null;
    }

    /**
     * Creates a new {@link JSON} object based on the existing object. This can be a String in JSON format, a
     * JsonElement, a way-complex object (e.g. HashMap<String, HashMap<Integer, Boolean>>) and similar.
     * @param element The object to initialize the {@link JSON} object with
     */
    public JSON(Object element)
    {
        // Scalars and JsonPrimitive are checked before the String case, so a String passed here is
        // parsed as JSON text rather than kept as text; Primitive() keeps it raw.
        if (isValid(element))
        {
            // First case: Simply import the element we got

            this.element = element;
        }

        else if (element instanceof String)
        {
            // Second case: We got a String, which is parsed as JSON text

            try
            {
                // Either this line will succeed, so we assign the JsonElement, or it throws, so we assign null

                this.element = new JsonParser().parse((String)element);
            }

            catch (Exception e)
            {
                // Text that fails to parse leaves the object empty rather than throwing.
                this.element = null;
            }
        }

        else
        {
            // Third case: We got a complex structure, so we put it into a JsonElement using Gson

            try
            {
                // JsonObject, JsonArray, JsonNull and other collection types such as ArrayList
                // land here because isValid() rejects them, whereas a LinkedList or HashMap was
                // stored as is above.
                this.element = new Gson().toJsonTree(element);
            }

            catch (Exception e)
            {
                // Values Gson cannot serialize leave the object empty.
                this.element = null;
            }
        }
    }

    // ******* STATIC METHODS ********

    /**
     * Returns a new empty JSON object. Changes to this object will not affect the original one.
     * @return Another empty JSON object
     */
    public static JSON Object()
    {
        // A fresh HashMap on every call, so separate calls never share storage.
        return JSON.Primitive(new HashMap<Object, Object>());
    }

    /**
     * Returns a new empty JSON monoton array (e.g. [], ["", ...], [1, 2, 3, ...]). Changes to this object will not
     * affect the original one.
     * @return Another empty JSON array
     */
    public static JSON Array()
    {
        return JSON.Primitive(new LinkedList<>());
    }

    /**
     * To do the same when only having a scalar value (integer, float etc.)
     * @return A new {@link JSON} object holding element without modification if it is a scalar, a {@link LinkedList},
     * a {@link HashMap}, a {@link JsonPrimitive} or a String; otherwise an empty {@link JSON} object
     */
    @SuppressWarnings("ConstantConditions")
    public static JSON Primitive(Object element)
    {
        JSON n = new JSON();

        // Strings are stored as raw text and never parsed. Any other type isValid() rejects, such
        // as an ArrayList or a JsonObject, leaves the result empty.
        if (n.isValid(element) || element instanceof String)
        {
            // Assign directly

            n.element = element;
        }

        return n;
    }

    // ******* HELPERS ********

    @SuppressWarnings("ConstantConditions")
    private boolean isValid(Object o)
    {
        if (o == null) return false;

        // LinkedList and HashMap are matched by concrete class, so other List or Map
        // implementations fail this check, as do JsonObject, JsonArray and JsonNull.
        return o instanceof Integer || o instanceof Long || o instanceof Float || o instanceof Double || o instanceof Boolean || o instanceof LinkedList || o instanceof HashMap || o instanceof JsonPrimitive;
    }

    // ******* STANDARD FUNCTIONALITY ********

    /**
     * Returns the value of a key
     * @param key The key to search for
     * @return A new {@link JSON} object with the value (or an empty object if the value does not exist). To quickly
     * extract the value to a standard object, use {@link #toPlainObject()} on the object
     */
    public JSON get(String key)
    {
        // Returns this same empty instance, so a chain like get("a").get("b") stays empty once one
        // link misses.
        if (element == null)
        {
            // If this JSON object was empty, all getters will return null because nothing can be there

            return this;
        }

        else if (element instanceof JsonObject && ((JsonObject)element).has(key))
        {
            // set() and push() on the result replace only its own element, so changes made through
            // it do not reach this object.
            return new JSON(((JsonObject) element).get(key));
        }

        else if (element instanceof HashMap && ((HashMap<?, ?>)element).containsKey(key))
        {
            Object o = ((HashMap<?, ?>)element).get(key);

            if (o instanceof JSON)
            {
                // A nested JSON in the map is returned as the same instance, so writes through it
                // change this object.
                return (JSON)o;
            }

            // Raw values, as in a map passed to the constructor, are wrapped with Primitive(), so
            // unsupported types come back empty.
            return JSON.Primitive(o);
        }

        // If we get here, there was no match

        return new JSON();
    }

    /**
     * <p>Sets a value for a given key. If the key, or the value, does not exist, it will be created.</p>
     * @param key The key name to search for
     * @param value A new {@link JSON} object with the new value
     * @return An empty {@link JSON} object, or this object if it was empty
     */
    public JSON set(String key, JSON value)
    {
        if (element == null)
        {
            // If this JSON object was empty, all setters will have no effect

            return this;
        }

        // The first write to a parsed object converts the whole JsonObject into a HashMap of JSON
        // values. From then on element is a HashMap, never a JsonObject.
        if (element instanceof JsonObject)
        {
            HashMap<String, JSON> me = new HashMap<>();
            for (Map.Entry<String, JsonElement> entry : ((JsonObject) element).entrySet())
            {
                me.put(entry.getKey(), new JSON(entry.getValue()));
            }
            element = me;
        }
        // Scalars, Strings and lists ignore key writes without any error.
        if (element instanceof HashMap)
        {
            ((HashMap)element).put(key, value);
        }

        // Returns a new empty object, not this, so calls cannot be chained; set(String, Object)
        // returns this instead.
        return new JSON();
    }

    /**
     * Sets a value for a given key, converting the object to a {@link JSON} object if applicable. If the key, or the
     * value, does not exist, it will be created.
     * @param key The key name to search for
     * @param value A {@link JSON} object or another object (that will be converted to {@link JSON} automatically)
     * @return The original object with the value applied
     */
    public JSON set(String key, Object value)
    {
        if (element == null)
        {
            // The only way to apply the changes to the object itself is to initialize it here

            element = new HashMap<String, JSON>();
        }

        // A JSON value is stored by reference, so later changes to it show up in this object.
        if (value instanceof JSON)
        {
            this.set(key, (JSON)value);
        }

        else
        {
            // Values Primitive() rejects, such as an ArrayList, are stored as an empty JSON, which
            // has() then reports as absent.
            this.set(key, JSON.Primitive(value));
        }

        return this;
    }

    /**
     * Returns the value at a numeric array location
     * @param i The index to return
     * @return A new {@link JSON} object with the value (or an empty object if the value does not exist). To quickly
     * extract the value to a standard object, use {@link #toPlainObject()} on the object
     */
    public JSON get(int i)
    {
        if (element == null)
        {
            // If this JSON object was empty, all getters will return null because nothing can be there

            return this;
        }

        else if (element instanceof JsonArray && i < ((JsonArray)element).size() && i >= 0)
        {
            return new JSON(((JsonArray) element).get(i));
        }

        else if (element instanceof LinkedList && i < ((LinkedList)element).size() && i >= 0)
        {
            Object o = ((LinkedList)element).get(i);

            if (o instanceof JSON)
            {
                return (JSON)o;
            }

            return JSON.Primitive(o);
        }

        // If we get here, there was no match

        return new JSON();
    }

    /**
     * <p>Sets a value for a given array location. If the key, or the value, does not exist, it will be created.</p>
     * @param i The index to set
     * @param value A new {@link JSON} object with the new value to apply
     * @return An empty {@link JSON} object, or this object if it was empty
     */
    public JSON set(int i, JSON value)
    {
        if (element == null)
        {
            // If this JSON object was empty, all setters will have no effect

            return this;
        }

        if (element instanceof JsonArray)
        {
            // The JsonArray is copied with each entry wrapped in JSON, as set(String, JSON) does
            // for a JsonObject.
            LinkedList<JSON> me = new LinkedList<>();
            for (JsonElement e : ((JsonArray)element))
            {
                me.add(new JSON(e));
            }
            element = me;
        }

        // Maps, scalars and Strings ignore index writes.
        if (element instanceof LinkedList)
        {
            // A negative index fails this check and the padding loop does not run for it, so the
            // value is appended at the end.
            if (i < ((LinkedList)element).size() && i >= 0)
            {
                ((LinkedList)element).set(i, value);
            }

            else
            {
                // Pad with empty elements up to the index, then append the value
                LinkedList v = ((LinkedList)element);
                // Pads with empty JSON until the size equals i, so the value lands exactly at i.
                // For example, size 2 and i 5 adds empties at 2, 3 and 4, then the value at 5.
                while (i >= 0 && i > v.size())
                {
                    v.add(new JSON());
                }
                v.add(value);
                element = v;
            }
        }

        // Returns a new empty object, not this.
        return new JSON();
    }

    /**
     * Gets the complex object, which can be a {@link Map}, an {@link Iterable}, a scalar or {@code null}, into a
     * vanilla Java expression of the type. Works recursively, so the elements are also vanilla scalar objects instead
     * of {@link JsonElement}s.
     * @return A {@link HashMap}, {@link LinkedList} or scalar value corresponding to the {@link JsonElement}s as Java-
     * Objects
     */
    public Object toPlainObject()
    {
        // If the object is empty, we also have nothing to return

        if (element == null)
        {
            return null;
        }

        // Based upon the object, map it how we expect it to be

        if (element instanceof JsonElement)
        {
            // Each nested value goes through a new JSON, so the same conversion rules apply at
            // every depth.
            if (element instanceof JsonObject)
            {
                HashMap<Object, Object> returnable = new HashMap<>();

                for (Map.Entry<String, JsonElement> n : ((JsonObject)element).entrySet())
                {
                    returnable.put(n.getKey(), new JSON(n.getValue()).toPlainObject());
                }

                return returnable;
            }

            else if (element instanceof JsonArray)
            {
                LinkedList<Object> returnable = new LinkedList<>();

                for (JsonElement n : (JsonArray)element)
                {
                    returnable.add(new JSON(n).toPlainObject());
                }

                return returnable;
            }

            else if (element instanceof JsonPrimitive)
            {
                JsonPrimitive a = (JsonPrimitive)element;
                if (a.isBoolean())
                {
                    return a.getAsBoolean();
                }

                else if (a.isString())
                {
                    return a.getAsString();
                }

                else if (a.isNumber())
                {
                    try
                    {
                        // JSON numbers use '.' whatever the default locale, and the format reads
                        // only an upper-case exponent without '+'. parse() yields a Long for whole
                        // values that fit and a Double otherwise, so 42 becomes Long 42.
                        return NumberFormat.getInstance(Locale.ROOT).parse(a.getAsString().toUpperCase(Locale.ROOT).replace("E+", "E"));
                    }

                    catch (Exception e)
                    {
                        // Text the format cannot read becomes null.
                        return null;
                    }
                }
            }

            // Reached for JsonNull, so a JSON null becomes Java null.
            return null;
        }

        else if (element instanceof LinkedList)
        {
            // Already a vanilla Java object but could have JSONs inside

            LinkedList<Object> returnable = new LinkedList<>();

            for (Object o : (LinkedList)element)
            {
                if (o instanceof JSON)
                {
                    returnable.add(((JSON) o).toPlainObject());
                }

                else
                {
                    // Entries that are not JSON, such as the raw values of a list passed to the
                    // constructor, are copied unconverted.
                    returnable.add(o);
                }
            }

            return returnable;
        }

        else if (element instanceof HashMap)
        {
            // Already a vanilla Java object but could have JSONs inside

            Map<Object, Object> returnable = new HashMap<>();

            for (Map.Entry o : ((HashMap<?, ?>)element).entrySet())
            {
                Object n = o.getValue();

                if (n instanceof JSON)
                {
                    returnable.put(o.getKey(), ((JSON)n).toPlainObject());
                }

                else
                {
                    // Values that are not JSON are copied unconverted, as in the list case.
                    returnable.put(o.getKey(), n);
                }
            }

            return returnable;
        }

        // Boxed scalars and raw Strings are returned exactly as stored.
        return element;
    }

    /**
     * Adds a new element to a array-like object, creating it if non-existent
     * @param o The new object ({@link JSON} or a scalar value)
     * @return The current {@link JSON} object for chaining
     */
    public JSON push(Object o)
    {
        if (element == null)
        {
            // An empty object becomes a list, so pushing can start a new array.
            element = new LinkedList<>();
        }

        // A parsed JsonArray is converted to a LinkedList of JSON values, as in set(int, JSON).
        if (element instanceof JsonArray)
        {
            LinkedList<JSON> me = new LinkedList<>();
            for (JsonElement e : ((JsonArray)element))
            {
                me.add(new JSON(e));
            }
            element = me;
        }

        // Maps, scalars and Strings ignore the push, yet this is still returned.
        if (element instanceof LinkedList)
        {
            LinkedList me = (LinkedList)element;
            if (o instanceof JSON)
            {
                // Stored by reference, so later changes to o show up in this list.
                me.add(o);
            }

            else
            {
                // Non-JSON values go through Primitive(), so an unsupported type is pushed as an
                // empty JSON.
                me.add(JSON.Primitive(o));
            }
        }

        return this;
    }

    /**
     * Gets the size of the current {@link JSON} object. Works on arrays only, otherwise it will always return zero.
     * @return The number of elements in this array
     */
    public int size()
    {
        // Only arrays are counted. Maps and JsonObjects report zero, so use keys().size() for
        // them.
        if (element == null)
        {
            // An empty JSON object has no elements

            return 0;
        }

        if (element instanceof JsonArray)
        {
            // If we got a JsonElement, the size() operation does exactly what we want

            return ((JsonArray)element).size();
        }

        else if (element instanceof LinkedList)
        {
            // If we got a Java LinkedList, also always return the data we need

            return ((LinkedList)element).size();
        }

        else
        {
            // If none of these conditions match, the object probably isn't one that has sizes
            // attached to it (e.g. a String or an integer)

            return 0;
        }
    }

    /**
     * Extracts and returns data assuming that the current JSON object is a String JSON element
     * @return The equivalent String or {@code null} if this object is not a String.
     */
    public String stringValue()
    {
        if (element == null)
        {
            return null;
        }

        // Only string values count; a numeric primitive gives null, not its text.
        if (element instanceof JsonPrimitive && ((JsonPrimitive)element).isString())
        {
            return ((JsonPrimitive)element).getAsString();
        }

        // Raw Strings come from Primitive().
        if (element instanceof String)
        {
            return (String)element;
        }

        return null;
    }

    /**
     * Extracts and returns data assuming that the current JSON object is an integer JSON element
     * @return The equivalent {@link Integer} or {@code null} if this object is not a integer.
     */
    public Integer intValue()
    {
        if (element == null)
        {
            return null;
        }

        if ((element instanceof JsonPrimitive && ((JsonPrimitive)element).isNumber()))
        {
            // Rejects values above Integer.MAX_VALUE, values with a fraction and any text
            // containing '.' or ','. For example, 3 gives 3, while 3.0 and 3000000000 give null.
            if (((JsonPrimitive)element).getAsLong() > Integer.MAX_VALUE || ((JsonPrimitive)element).getAsDouble() != ((JsonPrimitive)element).getAsInt() || ((JsonPrimitive)element).getAsString().contains(".") || ((JsonPrimitive)element).getAsString().contains(","))
            {
                return null;
            }
            return ((JsonPrimitive)element).getAsInt();
        }

        else if (element instanceof Integer)
        {
            // Only a boxed Integer passes; a stored Long gives null even when small.
            return (Integer)element;
        }

        return null;
    }

    /**
     * Extracts and returns data assuming that the current JSON object is a long-integer JSON element
     * @return The equivalent {@link Long} or {@code null} if this object is not a long.
     */
    public Long longValue()
    {
        if (element == null)
        {
            return null;
        }

        if ((element instanceof JsonPrimitive && ((JsonPrimitive)element).isNumber()))
        {
            // No range or fraction check is made here, unlike in intValue().
            return ((JsonPrimitive)element).getAsLong();
        }

        else if (element instanceof Long)
        {
            // Only a boxed Long passes; a stored Integer gives null.
            return (Long)element;
        }

        return null;
    }

    /**
     * Extracts and returns data assuming that the current JSON object is a float JSON element
     * @return The equivalent {@link Float} or {@code null} if this object is not a float.
     */
    public Float floatValue()
    {
        if (element == null)
        {
            return null;
        }

        if ((element instanceof JsonPrimitive && ((JsonPrimitive)element).isNumber()))
        {
            if (((JsonPrimitive)element).getAsDouble() > Float.MAX_VALUE || (!((JsonPrimitive)element).getAsString().contains(".") && !((JsonPrimitive)element).getAsString().contains(",")))
            {
                return null;
            }
            return ((JsonPrimitive) element).getAsFloat();
        }

        else if (element instanceof Float)
        {
            // Only a boxed Float passes; a stored Double gives null.
            return (Float)element;
        }

        return null;
    }

    /**
     * Extracts and returns data assuming that the current JSON object is a double JSON element
     * @return The equivalent {@link Double} or {@code null} if this object is not a double.
     */
    public Double doubleValue()
    {
        if (element == null)
        {
            return null;
        }

        if ((element instanceof JsonPrimitive && ((JsonPrimitive)element).isNumber()))
        {
            // Any numeric primitive, whole or not, is returned as a double.
            return ((JsonPrimitive)element).getAsDouble();
        }

        else if (element instanceof Double)
        {
            // Only a boxed Double passes.
            return (Double)element;
        }

        return null;
    }

    /**
     * Extracts and returns data assuming that the current JSON object is a boolean JSON element
     * @return The equivalent {@link Boolean} (for a number, whether it is not zero) or {@code null} if this object is
     * neither a boolean nor a number.
     */
    public Boolean boolValue()
    {
        if (element == null)
        {
            return null;
        }

        if ((element instanceof JsonPrimitive && ((JsonPrimitive)element).isNumber()))
        {
            // Zero is false, any other number true.
            return ((JsonPrimitive)element).getAsDouble() != 0;
        }

        else if (element instanceof JsonPrimitive && ((JsonPrimitive)element).isBoolean())
        {
            return ((JsonPrimitive)element).getAsBoolean();
        }

        else if (element instanceof Boolean)
        {
            return (Boolean)element;
        }

        return null;
    }

    // ******* SPECIAL FUNCTIONALITY ********

    /**
     * Gathers and returns the internal JSON element that the current object represents. Usually only of interest for
     * calling internal {@link Gson} functionality
     * @return A {@link JsonElement} object, or {@code null} if there is no internal element
     */
    @SuppressWarnings("unused")
    public JsonElement jsonElement()
    {
        if (element == null)
        {
            return null;
        }

        else if (element instanceof JsonElement)
        {
            return (JsonElement)element;
        }

        // Lists, maps, scalars and raw Strings are converted by Gson on every call into a new
        // tree, so changes to the result do not reach this object. Nested JSON values go through
        // toPlainObject() first, so they appear as their values.
        try
        {
            return new Gson().toJsonTree(toPlainObject());
        }

        catch (Exception ignored)
        {
            return null;
        }
    }

    /**
     * Does the current object have a particular key?
     * @param key The key to search for
     * @return Is this key in this JSON object?
     */
    @SuppressWarnings("unused")
    public boolean has(String key)
    {
        // A key whose stored value is an empty JSON counts as absent, while a JSON null counts as
        // present.
        return this.get(key).element != null;
    }

    /**
     * Does the current object have an element at a particular index?
     * @param i The index to search for
     * @return Is there any element at this location?
     */
    @SuppressWarnings({"unused", "BooleanMethodIsAlwaysInverted"})
    public boolean has(Integer i)
    {
        // i is unboxed, so a null index throws NullPointerException. Negative or out-of-range
        // indexes give false.
        return this.get(i.intValue()).element != null;
    }

    /**
     * Returns a {@link List} of all keys of a JSON object (empty for anything else)
     * @return The result as a linked list
     */
    @SuppressWarnings("unused")
    public List<String> keys()
    {
        // Order follows the underlying map: insertion order for a JsonObject, unspecified once
        // converted to a HashMap.
        List<String> returnable = new LinkedList<>();

        for (JSON.JsonHelperEntry<String, JSON> o : this.entrySet())
        {
            // The iterator yields null for entries it cannot represent; they are skipped.
            if (o != null)
            {
                returnable.add(o.getKey());
            }
        }

        return returnable;
    }

    /**
     * Returns a list of all values of a JSON object (empty for anything else)
     * @return The result as a linked list
     */
    @SuppressWarnings("unused")
    public List<JSON> values()
    {
        List<JSON> returnable = new LinkedList<>();

        for (JSON.JsonHelperEntry<String, JSON> o : this.entrySet())
        {
            if (o != null)
            {
                returnable.add(o.getValue());
            }
        }

        return returnable;
    }

    /**
     * Returns a {@link String} representation of the current {@link JSON} object
     * @return The string itself for string values, otherwise a JSON-formatted String
     */
    @SuppressWarnings("unused")
    private String stringify()
    {
        // String values come back without quotes, so the output is not always JSON text.
        if (element instanceof String)
        {
            return (String)element;
        }
        else if (element instanceof JsonPrimitive && ((JsonPrimitive)element).isString())
        {
            return ((JsonPrimitive)element).getAsString();
        }

        // Goes through toPlainObject(), so numbers print as the Long or Double it yields.
        return new Gson().toJson(toPlainObject());
    }

    /**
     * Returns an iterable over the key/value pairs of a JSON object. For anything else it iterates over nothing.
     * @return An iterable of entries with a {@link JSON} object for each value
     */
    @SuppressWarnings("unused")
    public JsonHelperObjectIterator entrySet()
    {
        // Each call makes a new iterable; the source is read when iteration starts.
        return new JsonHelperObjectIterator();
    }

    /**
     * Iterable implementation used internally by {@link JSON}
     */
    @SuppressWarnings("NullableProblems")
    public final class JsonHelperObjectIterator implements Iterable<JSON.JsonHelperEntry<String, JSON>>
    {
        @Override
        @SuppressWarnings("NullableProblems")
        public Iterator<JsonHelperEntry<String, JSON>> iterator()
        {
            return new JsonHelperActualObjectIterator();
        }

        @SuppressWarnings("unchecked")
        public final class JsonHelperActualObjectIterator implements Iterator<JSON.JsonHelperEntry<String, JSON>>
        {
            /**
             * The actual iterator to use internally, depending on if this is a Gson object or a map
             */
            private Iterator iterator;

            public JsonHelperActualObjectIterator()
            {
                // The source is fixed here. A later set() that converts a JsonObject does not
                // switch this iterator, and adding a key to the HashMap during iteration makes its
                // iterator throw ConcurrentModificationException.
                if (element != null && element instanceof JsonObject)
                {
                    iterator = ((JsonObject)element).entrySet().iterator();
                }

                else if (element != null && element instanceof HashMap)
                {
                    iterator = ((HashMap)element).entrySet().iterator();
                }
            }

            @Override
            public boolean hasNext()
            {
                // Non-map elements leave iterator null, so they iterate nothing.
                return iterator != null && iterator.hasNext();
            }

            @SuppressWarnings("ConstantConditions")
            @Override
            public JsonHelperEntry<String, JSON> next()
            {
                if (iterator != null)
                {
                    Object o = iterator.next();
                    if (o instanceof Map.Entry)
                    {
                        Map.Entry e = (Map.Entry)o;

                        String k = (e.getKey() instanceof String) ? (String)e.getKey() : null;

                        JSON v;
                        if (e.getValue() instanceof JSON)
                        {
                            v = (JSON)e.getValue();
                        }
                        else if (e.getValue() instanceof JsonElement)
                        {
                            v = new JSON(e.getValue());
                        }
                        else
                        {
                            JSON nv = JSON.Primitive(e.getValue());
                            v = (nv.element != null) ? nv : null;
                        }

                        // An entry with a non-String key, or with a value that is neither JSON, a
                        // JsonElement nor accepted by Primitive(), yields null here rather than
                        // being skipped.
                        if (k != null && v != null)
                        {
                            return new JsonHelperEntry<>(k, v);
                        }
                    }
                }

                return null;
            }

            @Override
            public void remove()
            {
                if (iterator != null)
                {
                    // Removes the entry from the underlying map or JsonObject, so the key
                    // disappears from this object.
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Map entry implementation used internally by {@link JSON}
     */
    @SuppressWarnings({"unused", "NullableProblems", "SameParameterValue"})
    public final class JsonHelperEntry<K, V> implements Map.Entry<K, V>
    {
        private final K key;
        private V value;

        public JsonHelperEntry(K k, V v)
        {
            key = k;
            value = v;
        }

        @Override
        public K getKey()
        {
            return key;
        }

        @Override
        public V getValue()
        {
            return value;
        }

        @Override
        public V setValue(V v)
        {
            // Changes only this entry, not the JSON object it was read from.
            V o = value;

            value = v;

            return o;
        }
    }

    /**
     * To be able to iterate over this object in a foreach loop
     * @return A new {@link JSON} object for each element
     */
    @Override
    @SuppressWarnings("NullableProblems")
    public Iterator<JSON> iterator()
    {
        return new JSON.JsonHelperIterator();
    }

    /**
     * Iterable implementation used internally by {@link JSON}
     */
    public final class JsonHelperIterator implements Iterator<JSON>
    {
        /**
         * The current position
         */
        private int i = 0;

        public JsonHelperIterator()
        {

        }

        @Override
        public boolean hasNext()
        {
            // Size is re-read on every check, so elements pushed during iteration are visited;
            // maps and scalars yield nothing.
            return i < JSON.this.size();
        }

        @Override
        public JSON next()
        {
            return JSON.this.get(i++);
        }

        @Override
        public void remove()
        {
            throw new UnsupportedOperationException("This class is read-only");
        }
    }

    /**
     * Returns the string representation of this {@link JSON} object: the string itself for string values, otherwise
     * a JSON-formatted string.
     * @return The string representation, or {@code null} if this object is empty
     */
    @Override
    public String toString()
    {
        if (element == null)
        {
            // Returns null, not the text "null", for an empty object.
            return null;
        }

        return this.stringify();
    }

    /**
     * Compares all elements of both JsonElements deeply in a recursive fashion. Used internally by
     * {@link #equals(Object)}.
     * @param a An instance of {@link JsonElement} to compare to b
     * @param b This instance is compared to a so every element in a must be equal to every element in b; array
     * elements must be in the same order
     * @return Are both elements deeply equal?
     */
    public static boolean ElementsEqual(JsonElement a, JsonElement b)
    {
        // a and b must not be null, since methods are called on them directly. Kinds must match,
        // so an array never equals an object. Primitive text must match exactly, so 1 and 1.0
        // differ.
        if (a.isJsonPrimitive() && b.isJsonPrimitive())
        {
            // Primitives are compared by their string form, so a number and a string with the same text are equal

            return a.getAsJsonPrimitive().getAsString().equals(b.getAsJsonPrimitive().getAsString());
        }

        else if (a.isJsonNull() && b.isJsonNull())
        {
            return true;
        }

        else if (a.isJsonArray() && b.isJsonArray())
        {
            JsonArray aa = (JsonArray)a;
            JsonArray bb = (JsonArray)b;

            // Checking the size first keeps the index loop below within bb.
            if (aa.size() != bb.size())
            {
                return false;
            }

            for (int i = 0; i < aa.size(); i++)
            {
                if (!ElementsEqual(aa.get(i), bb.get(i)))
                {
                    return false;
                }
            }

            return true;
        }

        else if (a.isJsonObject() && b.isJsonObject())
        {
            JsonObject aa = (JsonObject)a;
            JsonObject bb = (JsonObject)b;

            // Keys are compared as sets: order does not matter, only count and membership.
            List<String> keysA = new JSON(aa).keys();
            List<String> keysB = new JSON(bb).keys();

            if (keysA.size() != keysB.size())
            {
                return false;
            }

            for (int i = 0; i < keysA.size(); i++)
            {
                // Checked before get(), since a missing key would pass null into the recursive
                // call.
                if (!bb.has(keysA.get(i))) return false;

                if (!ElementsEqual(aa.get(keysA.get(i)), bb.get(keysA.get(i))))
                {
                    return false;
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Compares this object to another object. Depending on the actual class, different cases apply: <ul>
     *     <li>If the other object is also a {@link JSON} object, returns true only if both {@link #jsonElement()}s
     *     are equal (depending on {@link #ElementsEqual(JsonElement, JsonElement)}.</li>
     *     <li>If the other object is a {@link JsonElement}, the two are compared the same way</li>
     *     <li>Two empty {@link JSON} objects are equal</li>
     * </ul>
     * @param o The other JSON-kind of object to compare
     * @return Are the elements the same?
     */
    @Override
    public boolean equals(Object o)
    {
        // Get the internal element to compare

        JsonElement i = null;
        if (element instanceof JsonElement)
        {
            i = (JsonElement)element;
        }

        else if (element != null)
        {
            try
            {
                // Lists, maps, scalars and raw Strings are converted through Gson for comparison,
                // nested JSON values as their plain values; a failure leaves i null.
                i = new Gson().toJsonTree(toPlainObject());
            }

            catch (Exception ignored) { }
        }

        // Actually compare the elements

        if (o != null && i != null && o instanceof JSON && ((JSON)o).jsonElement() != null)
        {
            return ElementsEqual(i, ((JSON)o).jsonElement());
        }

        else if (o != null && o instanceof JsonElement && i != null)
        {
            // ElementsEqual is symmetric, so the reversed argument order gives the same result.
            return ElementsEqual((JsonElement)o, i);
        }

        else if (o != null && i == null && o instanceof JSON && ((JSON)o).element == null)
        {
            // Two empty objects are equal.
            return true;
        }

        // null is only equal to an object without a comparable element

        return o == null && i == null;
    }

    // ******* VARIABLES ********

    /**
     * The element that we are actually holding. By default, this is {@code null}.
     */
    public Object element;
}
