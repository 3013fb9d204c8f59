package com.renvotro.command;

/**
 *
 * Методы работы с MBus по протоколу M-Bus
 * Пока что не реализовано
 */
public class CommandMBus {
    
}
