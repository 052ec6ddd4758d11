package es.zensavia.transport.pojo;

/**
 * Codes grouped as 0-2 send progress, 8-12 send errors, 18 and above read confirmations; the
 * numeric order within each group does not follow declaration order.
 */
public interface EnvelopeStates {

    int NOT_SENT = 0; // Еще не отправлен

    int SENT = 1; // Отправлен, но еще не успел получить подтверждение об успешном приеме

    int SUCCESS = 2; // Отправлен и получил подтверждение об успешном приеме

    // Коды ошибок при отправке
    int IO_ERROR = 8; // Ошибка передачи данных

    int RUNTIME_ERROR = 9; // Ошибка выполнения

    int SERVER_ERROR = 12; // Ошибка сервера

    int UNKNOWN_ERROR = 10; // Неизвестная ошибка

    // Коды подтверждения при получении
    int SUCCESS_READ = 18; // Получен успешно

    int SERVER_ERROR_READ = 28; // Ошибка сервера при получении

}
