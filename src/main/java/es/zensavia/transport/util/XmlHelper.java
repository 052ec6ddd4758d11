package es.zensavia.transport.util;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Утилиты XML
 */
public final class XmlHelper {
    private XmlHelper() {
    }

    /**
     * Создать построитель DOM документов
     *
     * @return построитель документов
     * @throws ParserConfigurationException ошибка конфигурации парсера
     */
    public static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
        // Each call builds a new builder, so callers never share one between threads.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder();
    }
}
