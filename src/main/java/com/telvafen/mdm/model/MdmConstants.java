/*
 * Declares an empty final class with no members.
 */
package com.telvafen.mdm.model;

public final class MdmConstants {
}
