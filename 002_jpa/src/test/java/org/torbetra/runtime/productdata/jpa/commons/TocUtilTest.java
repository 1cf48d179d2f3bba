/*
 * Tests TocUtil on small inputs. getTocPath reads a .ipsproject file that each test writes into a
 * JUnit temporary folder, and the ToC loaders read class-path resources under tocutil. Each test
 * expects either the derived value or an IllegalArgumentException, and for missing parts it also
 * expects the exact message.
 */
package org.torbetra.runtime.productdata.jpa.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TocUtilTest {

    /**
     * JUnit injects a new empty folder for each test method, so files written by one test are not
     * seen by another.
     */
    @TempDir
    Path dir;

    /**
     * Wraps the given markup in an IpsProject root and writes it to .ipsproject; a second call in
     * the same test overwrites the first file.
     */
    private File ipsProject(String ipsObjectPath) throws IOException {
        return Files.writeString(dir.resolve(".ipsproject"), "<IpsProject>" + ipsObjectPath + "</IpsProject>").toFile();
    }

    @Test
    void testGetTocPath_FromIpsObjectPath() throws Exception {
        File file = ipsProject("<IpsObjectPath basePackageDerived=\"org.sample\"><Entry tocPath=\"toc.xml\"/></IpsObjectPath>");

        // The expected path is the package with its dots turned into slashes, then internal, then
        // the entry's tocPath.
        assertEquals("org/sample/internal/toc.xml", TocUtil.getTocPath(file));
    }

    @Test
    void testGetTocPath_MissingElementOrAttribute() throws Exception {
        File noEntry = ipsProject("<IpsObjectPath basePackageDerived=\"org.sample\"/>");
        assertEquals("Missing Entry element",
                assertThrows(IllegalArgumentException.class, () -> TocUtil.getTocPath(noEntry)).getMessage());

        // A package of only a space is refused with the same "not set" message.
        File blankPackage = ipsProject("<IpsObjectPath basePackageDerived=\" \"><Entry tocPath=\"toc.xml\"/></IpsObjectPath>");
        assertEquals("Attribute basePackageDerived is not set",
                assertThrows(IllegalArgumentException.class, () -> TocUtil.getTocPath(blankPackage)).getMessage());
    }

    @Test
    void testGetModelVersionFromToC_OrderedByNumber() {
        assertEquals("base1.0|extra2.5", TocUtil.getModelVersionFromToC("tocutil/toc.xml"));
    }

    @Test
    void testMissingFiles() {
        // A missing resource is refused with an IllegalArgumentException, the same as missing
        // project content.
        assertThrows(IllegalArgumentException.class, () -> TocUtil.getModelVersionFromToC("tocutil/none.xml"));
        assertThrows(IllegalArgumentException.class, () -> TocUtil.loadTableOfContents("tocutil/none.xml"));
    }

}
