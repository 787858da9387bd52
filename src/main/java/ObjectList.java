/**
 * Growable list of objects, a small replacement for java.util.Vector. size and count both hold
 * the number of elements; they are kept equal by the list and must not be assigned by callers.
 */
public final class ObjectList
{
    public ObjectList()
    {
        items = new Object[8];
    }

    /** Number of elements. */
    public int size;

    /** Number of elements, always equal to size. */
    public int count;

    private Object[] items;

    public void add(Object o)
    {
        if (size == items.length)
        {
            Object[] grown = new Object[size * 2];
            System.arraycopy(items, 0, grown, 0, size);
            items = grown;
        }
        items[size] = o;
        size++;
        count = size;
    }

    public Object get(int index)
    {
        if (index < 0 || index >= size)
        {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        return items[index];
    }

    /**
     * Numeric value of a Short, Byte or Integer element; any other element throws
     * ClassCastException.
     */
    public int intAt(int index)
    {
        Object o = get(index);
        if (o instanceof Short)
        {
            return ((Short) o).shortValue();
        }
        if (o instanceof Byte)
        {
            return ((Byte) o).byteValue();
        }
        if (o instanceof Integer)
        {
            return ((Integer) o).intValue();
        }
        throw new ClassCastException();
    }

    /**
     * Index of the first element equal to o (by equals; null matches null), or -1 if absent.
     */
    public int indexOf(Object o)
    {
        for (int i = 0; i < size; i++)
        {
            if (o == null ? items[i] == null : o.equals(items[i]))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Removes the element at index; later elements move down by one.
     */
    public void removeAt(int index)
    {
        if (index < 0 || index >= size)
        {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        System.arraycopy(items, index + 1, items, index, size - index - 1);
        size--;
        items[size] = null;
        count = size;
    }

    public void clear()
    {
        for (int i = 0; i < size; i++)
        {
            items[i] = null;
        }
        size = 0;
        count = 0;
    }

    /**
     * Copies the elements, in order, to the start of dest, which needs at least size entries and
     * an element type that accepts them (e.g. String[], Actor[], Event[]).
     */
    public void copyInto(Object[] dest)
    {
        System.arraycopy(items, 0, dest, 0, size);
    }
}
