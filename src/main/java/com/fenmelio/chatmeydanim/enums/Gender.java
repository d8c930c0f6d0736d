/*
 * Three gender values, where BOTH is a third option beside MALE and FEMALE.
 */
package com.fenmelio.chatmeydanim.enums;

public enum Gender {

    MALE,
    FEMALE,
    BOTH;

}
