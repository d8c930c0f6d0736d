/*
 * Six language codes held as plain enum constants with no data.
 */
package com.fenmelio.chatmeydanim.enums;

public enum Language {

    TR,
    EN,
    ES,
    PT,
    RU,
    UN
}
