package es.zensavia.transport.pojo;

import java.io.IOException;

/**
 * Приёмник байтов, прочитанных {@link TappedInputStream}; реализуется вызывающим кодом.
 */
public interface ByteSink {
    /**
     * Принять очередную порцию прочитанных байтов
     *
     * @param b      буфер
     * @param offset начало порции в буфере
     * @param length длина порции
     * @throws IOException при ошибках ввода-вывода
     */
    void write(byte[] b, int offset, int length) throws IOException;
}
