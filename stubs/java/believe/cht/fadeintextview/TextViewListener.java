// Stand-in for the FadeInTextView library (believe.cht.fadeintextview), written for this app: only the members the app calls.
package believe.cht.fadeintextview;

/** Told when the fade-in of a text has shown its last letter. */
public interface TextViewListener {
    default void onTextFinish() {
        // Nothing has to follow the fade-in unless a listener asks for it.
    }
}
