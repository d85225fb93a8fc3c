/*
 * Holds symbol-browser entries as strings whose leading int32, int16 or int8 type is padded to
 * eight characters, or replaced by eight spaces when there is no type, so that names line up in
 * the list. Every add, replace, remove and lookup first runs the given text through normalizeKey.
 * displayNames keeps the text as it was given, under its padded form. sort orders entries by name
 * alone with ItemComparator, then re-normalizes each entry, which leaves already padded entries
 * unchanged. Each change fires a contents-changed event over the whole list.
 */
package ralretra.editor.symbolbrowser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractListModel;

/**
 * List model of the symbol browser. Entries are stored with their int type
 * prefix padded to a fixed width and are sorted by name on request, ignoring
 * that prefix.
 */
public final class SortedListModel extends AbstractListModel {

	/**
	 * Holds the padded form of each entry, and the list displays these strings exactly as stored.
	 */
	private final List<String> items;

	// Maps each padded list entry to the signature it was made from.
	final HashMap<String, String> displayNames = new HashMap<String, String>();

	public SortedListModel() {
		items = new ArrayList<String>();
	}


	@Override
	public final int getSize() {
		return items.size();
	}

	public final void addEntry(String item) {
		// ArrayList.add always returns true, so the mapping is always stored and the event always
		// fires; an item added twice gets a second entry.
		if (items.add(normalizeKey(item))) {
			this.displayNames.put(normalizeKey(item), item);
			fireContentsChanged(this, 0, getSize());
		}
	}

	public final String replaceEntry(
			String itemInfo, String itemKey, int listIndex) {
		// Overwrites the slot in place and returns the padded entry that was there; the order is
		// restored only by a later sort.
		String value = items.set(listIndex, normalizeKey(itemInfo));
		this.displayNames.remove(itemKey);
		this.displayNames.put(normalizeKey(itemInfo), itemInfo);
		fireContentsChanged(this, 0, getSize());
		return value;
	}

	public final void clear() {
		items.clear();
		this.displayNames.clear();
		fireContentsChanged(this, 0, getSize());
	}

	public final boolean removeEntry(Object item) {
		// Matching is on the padded form, so either a raw signature or an already padded entry
		// removes it; only the first equal entry goes.
		boolean removed = items.remove(normalizeKey((String) item));
		if (removed) {
			fireContentsChanged(this, 0, getSize());
		}
		return removed;
	}

	public final int indexOfEntry(String item) {
		return items.indexOf(normalizeKey(item));
	}

	@Override
	public final Object getElementAt(int index) {
		// Returns the padded form, which is what a selection on the list hands back.
		return items.get(index);
	}

	public final void sort() {
		// Orders by name, then rewrites each entry with normalizeKey; for padded entries this
		// changes nothing, e.g. "int8    f()" matches "int8\s*" and is rewritten to the same text.
		Collections.sort(items, new ItemComparator());
		ListIterator<String> iter = items.listIterator();
		while (iter.hasNext()) {
			String nextItem = iter.next();
			iter.set(normalizeKey(nextItem));
		}
		
		fireContentsChanged(this, 0, items.size());
	}

	// Compares entries by name, case-insensitively and without the int type prefix.
	final class ItemComparator implements Comparator {

		@Override
		public final int compare(Object a, Object b) {
			String stringA = (String) a;
			String stringB = (String) b;
			// E.g. "int8    beta()" against "        Alpha()" compares "beta()" with "alpha()", so
			// Alpha sorts first regardless of type.
			return stripTypePrefix(stringA).toLowerCase().compareTo(
					stripTypePrefix(stringB).toLowerCase());
		}
		private static String stripTypePrefix(String item) {
			item.trim();
			
			// lookingAt only matches at the very start, so a type word later in the text stays
			// part of the name.
			Pattern prefixPattern = Pattern.compile("int32|int16|int8");
			Matcher prefixMatcher;
			if ((prefixMatcher = prefixPattern.matcher(item)).lookingAt()) {
				if (prefixMatcher.start() == 0) {
					item = prefixMatcher.replaceFirst("");
				}
			}
			return item.trim();
		}

	}
	
	// Pads the int type prefix, or its absence, to a fixed width.
	static String normalizeKey(String sigKey) {
		sigKey.trim();
		String normalizedKey;
		
		Pattern prefixPattern = Pattern.compile("int32\\s*|int16\\s*|int8\\s*");
		Matcher prefixMatcher;
		if ((prefixMatcher = prefixPattern.matcher(sigKey)).lookingAt()) {
			// The \s* in the pattern swallows the spaces after the type, so "int32 foo()" and
			// "int32   foo()" both become "int32   foo()".
			if (prefixMatcher.group().contains("int32"))
				normalizedKey = prefixMatcher.replaceFirst("int32   ");
			else if (prefixMatcher.group().contains("int16"))
				normalizedKey = prefixMatcher.replaceFirst("int16   ");
			else if (prefixMatcher.group().contains("int8"))
				normalizedKey = prefixMatcher.replaceFirst("int8    ");
			else
				normalizedKey = sigKey;
		}
		else {
			// With no type, eight spaces keep the name in the same column as the padded types,
			// e.g. " foo() " becomes "        foo()".
			normalizedKey = "        " + sigKey.trim();
		}
		return normalizedKey;
	}
}
