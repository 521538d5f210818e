package unnamed;

// Text lookup by id, cached in IntKeyMap.
public final class TextAccess {

    // Sets up the text cache.
    public static void initText() {
        IntKeyMap.initBuckets(673);
    }

    // Returns the text for the id, loading it into the cache when missing.
    // Ids -1 and -2 are invalid: a warning is printed and null is returned.
    public static String getText(int textId) {
        String text = null;
        if (textId != -1 && textId != -2) {
            text = (String)IntKeyMap.get(textId);
            if (text == null) {
                if (IntKeyMap.get(textId) == null) {
                    // Screen is asked only on a cache miss, so each id is fetched once until
                    // loadText removes it.
                    IntKeyMap.put(textId, Screen.getText(textId));
                }
                text = (String)IntKeyMap.get(textId);
            }
        } else {
            System.err.println(
                "Warning: TID invalid or not included : " + textId + " (TextStore.get(int textID))");
        }

        return text;
    }

    // Removes the id's text from the cache; the flag is not used.
    public static void loadText(int tid, boolean removeFlag) {
        if (tid != -1 && tid != -2) {
            // After removal, the next getText for this id fetches it from Screen again.
            IntKeyMap.remove(tid, true);
        }
    }
}
