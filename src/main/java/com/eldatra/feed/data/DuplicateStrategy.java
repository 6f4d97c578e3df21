package com.eldatra.feed.data;

import com.eldatra.common.data.mvc.Key;
import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.persistence2.FileInfo;
import com.eldatra.common.persistence2.Persistence;
import com.eldatra.common.persistence2.PersistentObject;

import org.apache.commons.lang.ArrayUtils;

/**
 * Represents a duplicate strategy, which can be used
 * to specify what items to keep and what items to discard
 * when one or more duplicates are encountered.
 **/
public class DuplicateStrategy extends PersistentObject
{
	/**
	 * The type for the Retain All Items duplicate strategy.
	 **/
	public static final String RETAIN_ALL_ITEMS = "RetainAllItems";

	/**
	 * The type for the Retain Changed Items duplicate strategy.
	 **/
	public static final String RETAIN_CHANGED_ITEMS = "RetainChangedItems";

	/**
	 * The type for the Retain Distinct Items duplicate strategy.
	 **/
	public static final String RETAIN_DISTINCT_ITEMS = "RetainDistinctItems";

	/**
	 * The type for the Retain Only Oldest Item duplicate strategy.
	 **/
	public static final String RETAIN_ONLY_OLDEST_ITEM = "RetainOnlyOldestItem";

	/**
	 * The type for the Retain Only Most Recently Changed Item duplicate strategy.
	 **/
	public static final String RETAIN_ONLY_MOST_RECENTLY_CHANGED_ITEM = "RetainOnlyMostRecentlyChangedItem";

	/**
	 * The type for the Retain Only Newest Item duplicate strategy.
	 **/
	public static final String RETAIN_ONLY_NEWEST_ITEM = "RetainOnlyNewestItem";

	/**
	 * The valid strategy types.
	 **/
	private static final String[] s_types =
	{
		RETAIN_ALL_ITEMS,
		RETAIN_CHANGED_ITEMS,
		RETAIN_DISTINCT_ITEMS,
		RETAIN_ONLY_OLDEST_ITEM,
		RETAIN_ONLY_MOST_RECENTLY_CHANGED_ITEM,
		RETAIN_ONLY_NEWEST_ITEM
	};

	/**
	 * Returns the DuplicateStrategy with the specified type.
	 **/
	public static DuplicateStrategy getDuplicateStrategy(String type)
	{
		// Looks up the shared strategy stored under the type as its relative key; the type should
		// be one of s_types.
		return (DuplicateStrategy)Persistence.load(Key.newInstance(DuplicateStrategy.class, type));
	}

	/**
	 * Returns a new DuplicateStrategy.
	 **/
	public static DuplicateStrategy newInstance(Key absoluteKey, FileInfo fileInfo, byte[] fileContents)
	{
		// Ignores the key, file info and contents; the type comes only from the relative key set
		// afterwards by setRelativeKey.
		DuplicateStrategy duplicateStrategy = new DuplicateStrategy();
		return duplicateStrategy;
	}

	/**
	 * Sets the relative key.
	 *
	 * Converts pre-Build40 relative keys.
	 *
	 * Returns true if the value changed.
	 **/
	public boolean setRelativeKey(Key relativeKey)
	{
		// CONVERT PRE-BUILD40 RELATIVE KEYS.
		relativeKey = convertRelativeKeyFromPreBuild40(relativeKey);

		// SET THE RELATIVE KEY.
		return super.setRelativeKey(relativeKey);
	}

	/**
	 * Converts pre-Build40 relative keys.
	 * If the specified relativeKey is not a pre-Build40 relative key,
	 * then returns relativeKey.
	 **/
	private static Key convertRelativeKeyFromPreBuild40(Key relativeKey)
	{
		// GET THE TYPE FROM THE RELATIVE KEY.
		String type = relativeKey.toStringRelativeOnly();

		// If the specified type is not a valid type,
		// create a relative key that specifies the corresponding type.
		if (!ArrayUtils.contains(s_types, type))
		{
			// Any type not in s_types is taken as a pre-Build40 name; an unknown name throws here,
			// so a bad key fails on load instead of being stored.
			type = getBuild40TypeFromPreBuild40Type(type);
			relativeKey = Key.newInstance(DuplicateStrategy.class, type);
		}

		// DONE.
		return relativeKey;
	}

	/**
	 * Returns the Build40 DuplicateStrategy type
	 * that corresponds to the specified pre-Build40 DuplicateStrategy type.
	 **/
	private static String getBuild40TypeFromPreBuild40Type(String preBuild40Type)
	{
		// Local variable(s).
		String build40Type = null;

		// Determine the Build40 type...
		if (preBuild40Type.equals("keepOldest")) {
			build40Type = DuplicateStrategy.RETAIN_ONLY_OLDEST_ITEM;
		} else if (preBuild40Type.equals("keepOldestWithNewestExecutionId")) {
			// Both oldest-item variants collapse to the same Build40 type, so this mapping cannot
			// be reversed.
			build40Type = DuplicateStrategy.RETAIN_ONLY_OLDEST_ITEM;
		} else if (preBuild40Type.equals("keepNewest")) {
			build40Type = DuplicateStrategy.RETAIN_ONLY_NEWEST_ITEM;
		} else if (preBuild40Type.equals("keepAll")) {
			build40Type = DuplicateStrategy.RETAIN_ALL_ITEMS;
		} else if (preBuild40Type.equals("keepChanged")) {
			// The pre-Build40 "keepChanged" maps to Retain Distinct Items, not to Retain Changed
			// Items.
			build40Type = DuplicateStrategy.RETAIN_DISTINCT_ITEMS;
		} else {
			throw new FetchRuntimeException("Unknown pre-Build40 DuplicateStrategy type: '" + preBuild40Type + "'");
		}

		// DONE.
		return build40Type;
	}

	/**
	 * Returns a new array containing all of the
	 * Build40-or-later DuplicateStrategies.
	 **/
	public static DuplicateStrategy[] getDuplicateStrategies()
	{
		// The array follows the order of s_types, which therefore fixes the order in which
		// strategies are listed.
		DuplicateStrategy[] strategies = new DuplicateStrategy[s_types.length];
		for (int i = 0; i < s_types.length; ++i)
		{
			strategies[i] = getDuplicateStrategy(s_types[i]);
		}
		return strategies;
	}

	/**
	 * Returns the human-readable description for the specified type.
	 **/
	public static String getDescription(String type)
	{
		if (type.equals(RETAIN_ALL_ITEMS)) {
			return "Retain All Items";
		} else if (type.equals(RETAIN_CHANGED_ITEMS)) {
			return "Retain Changed Items";
		} else if (type.equals(RETAIN_DISTINCT_ITEMS)) {
			return "Retain Distinct Items";
		} else if (type.equals(RETAIN_ONLY_OLDEST_ITEM)) {
			return "Retain Only Oldest Item";
		} else if (type.equals(RETAIN_ONLY_MOST_RECENTLY_CHANGED_ITEM)) {
			return "Retain Only Most Recently Changed Item";
		} else if (type.equals(RETAIN_ONLY_NEWEST_ITEM)) {
			return "Retain Only Newest Item";
		} else {
			// Each type in s_types needs a branch here; a type added there without one makes
			// getDescription and toString throw.
			throw new FetchRuntimeException("Unknown type: '" + type + "'.");
		}
	}

	/**
	 * Returns the type of the duplicate strategy with the specified relativeKey.
	 **/
	public static String getType(Key relativeKey)
	{
		// The type is the first element of the relative key's text array; the key must have at
		// least one element.
		return relativeKey.toTextArray()[0];
	}

	/**
	 * Returns the type of the duplicate strategy.
	 **/
	public String getType()
	{
		return getType(getRelativeKey());
	}

	/**
	 * Returns the human-readable textual description of this duplicate strategy.
	 **/
	public String getDescription()
	{
		return getDescription(getType());
	}

	/**
	 * Returns a string representation of this object.
	 **/
	public String toString()
	{
		// toString throws for a strategy whose type has no description.
		return getDescription();
	}
}
