// Stand-in for the ESL server's display type enum, which no registry serves.
package se.tortevio.commons.enums;

public enum EslDisplayType {
    SEGMENT,
    GRAPHIC
}
