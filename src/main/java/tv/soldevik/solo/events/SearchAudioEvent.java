/*
 * An immutable message carrying the search text, passed through unchanged, null included.
 */
package tv.soldevik.solo.events;

public class SearchAudioEvent {
    private final String searchText;

    public SearchAudioEvent(String searchText) {
        this.searchText = searchText;
    }

    public String getSearchText() {
        return searchText;
    }
}
