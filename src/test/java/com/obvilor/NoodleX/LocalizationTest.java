/*
 * Checks NoodleXBridge's locale codes, message lookup, and how NoodleXLocalization falls back when
 * a requested language has no table. getLocalizations reports two choices as "NoodleX: X  Game:
 * Y": the bridge's own messages and the game file given to setGameLocalizationFile can resolve to
 * different codes. The last test runs the class's built-in self tests and parses their log.
 */
package com.obvilor.NoodleX;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obvilor.riven.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.Locale;

/** Localization codes, messages and the language fallbacks. */
@RunWith(RobolectricTestRunner.class)
public class LocalizationTest {

    @Test
    public void messagesFollowTheChosenLanguage() {
        App.launch();
        Locale locale = Locale.getDefault();
        assertEquals(locale.getLanguage(), NoodleXBridge.getLanguageCode());
        assertEquals(locale.getCountry(), NoodleXBridge.getCountryCode());
        assertEquals(locale.getLanguage() + "-" + locale.getCountry(), NoodleXBridge.getLocalizationCode());

        NoodleXBridge.setLocalization("en");
        assertEquals("Riven needs access to storage to run.", NoodleXBridge.getLocalizedMessage("NC_PermissionRequiredRun"));
        NoodleXBridge.setGameLocalizationFile("testlocalizations");
        NoodleXBridge.setLocalization("fr");
        // After switching to the test game file and French, both a bridge key and a game key
        // resolve.
        assertEquals("Réessayer", NoodleXBridge.getLocalizedMessage("NC_Retry"));
        assertEquals("Lerp (fr)", NoodleXBridge.getLocalizedMessage("TestLerp"));
        // A key with no text comes back as an empty string, not null.
        assertEquals("", NoodleXBridge.getLocalizedMessage("TestGerp"));
    }

    @Test
    public void fallsBackToTheBaseLanguageAnotherDialectOrEnglish() {
        App.launch();
        NoodleXBridge.setGameLocalizationFile("testlocalizations");
        NoodleXBridge.setLocalization("ru-KO");
        // Trace: for ru-KO the bridge has no exact table and takes base ru, while the game file
        // has ru-KO; ru-RU keeps ru for the bridge and gives the game the other dialect ru-KO;
        // zh-HK and lo match nothing, so both fall back to en.
        assertEquals("NoodleX: ru  Game: ru-KO", NoodleXLocalization.getLocalizations());
        NoodleXBridge.setLocalization("ru-RU");
        assertEquals("NoodleX: ru  Game: ru-KO", NoodleXLocalization.getLocalizations());
        NoodleXBridge.setLocalization("zh-HK");
        assertEquals("NoodleX: en  Game: en", NoodleXLocalization.getLocalizations());
        NoodleXBridge.setLocalization("lo");
        assertEquals("NoodleX: en  Game: en", NoodleXLocalization.getLocalizations());
    }

    @Test
    public void builtInTestsFindWhatTheyExpect() {
        App.launch();
        NoodleXLocalization.testSetLocalization();
        NoodleXLocalization.testGetMessage();
        NoodleXLocalization.testSetGameLocalization();

        // Each "get localization: A" or "A and B" line is followed by the codes that were set.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("NoodleX");
        int checked = 0;
        for (int i = 0; i < logs.size(); i++) {
            // A line "TEST~ get localization: ru and ru-KO" splits into two parts, giving expected
            // ["ru", "ru-KO"]; any other line gives one part and is skipped.
            String[] line = logs.get(i).msg.split("TEST~ get localization: ");
            if (line.length == 2) {
                String[] expected = line[1].split(" and ");
                String actual = logs.get(i + 1).msg;
                // The next log line must start "NoodleX: ru " and, when a second code was given,
                // end with "Game: ru-KO".
                assertTrue(actual, actual.startsWith("NoodleX: " + expected[0] + " "));
                assertTrue(actual, expected.length == 1 || actual.endsWith("Game: " + expected[1]));
                checked++;
            }
        }
        // The self tests log exactly seven such pairs.
        assertEquals(7, checked);
        assertTrue(App.logged("NoodleX", "Riven needs access to storage to run."));
        assertTrue(App.logged("NoodleX", "Herp"));
    }
}
