package org.torbetra.runtime.productdata.jpa.commons;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Comparator;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.torbetra.annotation.UtilityClass;
import org.torbetra.runtime.internal.IpsStringUtils;
import org.torbetra.runtime.internal.XmlUtil;
import org.torbetra.runtime.internal.toc.ReadonlyTableOfContents;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

@UtilityClass
public class TocUtil {

    /**
     * Takes the part after the number, e.g. "modelToc.2.base" gives "base".
     */
    private static final Pattern MODEL_TOC_NAME_PATTERN = Pattern.compile("modelToc\\.(?:\\d+\\.)([^\\.]+)"); //$NON-NLS-1$

    /**
     * Sorts keys by their number, so "modelToc.10.x" comes after "modelToc.2.x"; keys without a
     * number count as 0.
     */
    private static final Comparator<String> COMPARING_BY_NUMBER = (c1, c2) -> getNumber(c1) - getNumber(c2);

    private static final Pattern MODEL_TOC_NUMBER_PATTERN = Pattern.compile("modelToc\\.(\\d+)\\.[^\\.]+"); //$NON-NLS-1$

    private TocUtil() {
        // Only static methods
    }

    /**
     * Returns a textual representation of the model versions defined in the given table of
     * contents.
     * <p>
     * The representation consists of the model names and the product data versions of the model
     * tables of contents, joined by {@code |}. The elements are ordered by the number in the keys
     * of the model properties file.
     * 
     * @param tocPath The path to the toc file
     */
    public static String getModelVersionFromToC(String tocPath) {
        // Replaces every ".xml" in the path, not only the suffix.
        String modelPropertiesPath = tocPath.replace(".xml", ".model.properties"); //$NON-NLS-1$
        Properties properties = loadProperties(modelPropertiesPath);
        // Each entry is model name directly followed by its product data version, joined by "|";
        // an empty file gives an empty string.
        return properties.stringPropertyNames()
                .stream()
                .sorted(COMPARING_BY_NUMBER)
                .map(k -> toModelVersion(k, properties.getProperty(k)))
                .collect(Collectors.joining("|")); //$NON-NLS-1$
    }

    private static int getNumber(String key) {
        Matcher matcher = MODEL_TOC_NUMBER_PATTERN.matcher(key);
        if (matcher.find()) {
            return Integer.parseInt(matcher.group(1));
        }
        return 0;
    }

    private static Properties loadProperties(String modelPropertiesPath) {
        Properties properties = new Properties();
        // A missing resource yields a null stream, which Properties.load rejects with a
        // NullPointerException; that is why it is caught here.
        try (InputStream inputStream = Thread.currentThread()
                .getContextClassLoader()
                .getResourceAsStream(modelPropertiesPath)) {
            properties.load(inputStream);
            return properties;
        } catch (IOException | NullPointerException e) {
            throw new IllegalArgumentException(
                    "Could not read the file " + modelPropertiesPath + " from the classpath to find the model table of contents", //$NON-NLS-1$ //$NON-NLS-2$
                    e);
        }
    }

    private static String toModelVersion(String key, String modelTocPath) {
        String modelName = getModelName(key);
        ReadonlyTableOfContents modelToC = loadTableOfContents(modelTocPath);
        String modelVersionFromToC = modelToC.getProductDataVersion();
        return modelName + modelVersionFromToC;
    }

    private static String getModelName(String key) {
        Matcher matcher = MODEL_TOC_NAME_PATTERN.matcher(key);
        if (matcher.find()) {
            return matcher.group(1);
        }
        // Keys not matching the pattern contribute only their version, with no name in front.
        return ""; //$NON-NLS-1$
    }

    public static ReadonlyTableOfContents loadTableOfContents(String tocResourcePath) {
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        // The context class loader is also handed to the loaded TOC.
        try (InputStream is = classLoader.getResourceAsStream(tocResourcePath)) {
            if (is == null) {
                throw new IllegalArgumentException(
                        "Can't find table of contents file " + tocResourcePath + " on classpath " //$NON-NLS-1$ //$NON-NLS-2$
                                + System.getProperty("java.class.path")); //$NON-NLS-1$
            }
            Document doc = createDocumentBuilder().parse(is);
            Element tocElement = doc.getDocumentElement();
            ReadonlyTableOfContents toc = new ReadonlyTableOfContents(classLoader);
            toc.initFromXml(tocElement);
            return toc;
        } catch (SAXException | IOException e) {
            throw new IllegalArgumentException("Error loading table of contents from " + tocResourcePath, e); //$NON-NLS-1$
        }
    }

    /**
     * @param ipsProjectFile The .ipsproject file in the project's root directory. The parameter
     *            must not be {@code null}, if this method returns successfully a meaningful TOC
     *            path is returned.
     * @return The path to the table of contents file. The path has the format
     *         {@code basePackageDerivedWithSlashes/internal/nameOfTheToc.xml}
     * @throws IOException Error reading the file
     * @throws SAXException Error parsing the file
     */
    public static String getTocPath(File ipsProjectFile) throws SAXException, IOException {
        // Only the first IpsObjectPath and its first Entry are read; a missing element or a blank
        // attribute throws IllegalArgumentException.
        Document doc = createDocumentBuilder().parse(ipsProjectFile);
        Element ipsProject = doc.getDocumentElement();
        Element ipsObjectPath = getElement(ipsProject, "IpsObjectPath"); //$NON-NLS-1$
        String basePackageDerived = getAttributeValue(ipsObjectPath, "basePackageDerived"); //$NON-NLS-1$
        Element entry = getElement(ipsObjectPath, "Entry"); //$NON-NLS-1$
        String tocFileName = getAttributeValue(entry, "tocPath"); //$NON-NLS-1$
        // E.g. basePackageDerived "org.sample" and tocPath "toc.xml" give
        // "org/sample/internal/toc.xml".
        return basePackageDerived.replace('.', '/') + "/internal/" + tocFileName; //$NON-NLS-1$
    }

    private static String getAttributeValue(Element element, String attributeName) {
        String attributeValue = element.getAttribute(attributeName);
        if (IpsStringUtils.isBlank(attributeValue)) {
            throw new IllegalArgumentException("Attribute " + attributeName + " is not set"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return attributeValue;
    }

    private static Element getElement(Element parentElement, String childName) {
        Element childElement = XmlUtil.getFirstElement(parentElement, childName);
        if (childElement == null) {
            throw new IllegalArgumentException("Missing " + childName + " element"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return childElement;
    }

    private static DocumentBuilder createDocumentBuilder() {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(false);
        // no access to external DTDs and schemas
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, ""); //$NON-NLS-1$
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, ""); //$NON-NLS-1$
        DocumentBuilder builder;
        try {
            builder = factory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new RuntimeException("Error creating document builder.", e); //$NON-NLS-1$
        }
        // Warnings and recoverable errors are thrown too, so any parser complaint fails the load.
        builder.setErrorHandler(new ErrorHandler() {

            @Override
            public void error(SAXParseException e) throws SAXException {
                throw e;
            }

            @Override
            public void fatalError(SAXParseException e) throws SAXException {
                throw e;
            }

            @Override
            public void warning(SAXParseException e) throws SAXException {
                throw e;
            }
        });
        return builder;
    }

}
