/*
 * Turns a problem into text for the user, using a Translator that reads a zip resource file. Each
 * of the problem's message keys is tried in order, and the first one with a translation wins. Text
 * containing % has its placeholders filled with the problem's errno. If no key matches, the
 * fallback StreamNotAvailable is used, unless the problem has a "normal" item, in which case the
 * result is null.
 */
package prirono.stream;

import java.io.File;

import prirono.Logger;
import prirono.Translator;
import prirono.ZipResourceLoader;
import prirono.client.Problem2;
import prirono.util.CharsetUtil;

public final class ProblemTranslator {
    /**
     * Becomes true only when setLocale is called, from the constructor or later.
     */
    private boolean initialized = false;
    private ZipResourceLoader fileTranslations;
    private Translator translations;

    public String translate(Problem2 problem) {
        String[] messages = problem.getMessages();

        String text;
        for (int i = 0; i < messages.length; ++i) {
            text = this.lookupTranslation(problem, messages[i]);
            if (text != null) {
                return text;
            }
        }

        // Problems marked "normal" get no fallback text, so the result is null.
        if (problem.hasItem("normal")) {
            text = null;
        } else {
            text = this.lookupTranslation(problem, "StreamNotAvailable");
            if (text == null) {
                Logger.log((Object) "Translation had no text for the top level message StreamNotAvailable", 10, "probmres");
                text = null;
            } else {
                // The fallback text is used. The log lists the message keys that had no
                // translation.
                Logger.log((Object) ("Problem did not contain a top level message. Msgs: " + CharsetUtil.join(messages)), 5, "probmres");
            }
        }

        return text;
    }

    public void setLocale(String locale) {
        this.initialized = true;
        this.translations.setLanguage(locale);
    }

    protected ProblemTranslator(String translationFile, String locale) {
        this.fileTranslations = new ZipResourceLoader(new File(translationFile));
        this.translations = new Translator(this.fileTranslations);
        // With a null locale, the translator stays uninitialized until setLocale is called.
        if (locale != null) {
            this.setLocale(locale);
        }

    }

    private String lookupTranslation(Problem2 problem, String key) {
        String text = (String) this.translations.get(key);
        if (text == null) {
            text = null;
        } else if (text.lastIndexOf("%") != -1) {
            text = CharsetUtil.formatPlaceholders(text, new String[]{String.valueOf(problem.errno)});
        }

        return text;
    }

    public boolean isInitialized() {
        return this.initialized;
    }
}
