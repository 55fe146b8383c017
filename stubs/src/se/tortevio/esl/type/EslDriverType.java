// Stand-in for the ESL server's driver type, which no registry serves: the members App reads.
package se.tortevio.esl.type;

import se.tortevio.commons.enums.EslDisplayType;

public class EslDriverType {

    private int type;
    private EslDisplayType displayType;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public EslDisplayType getDisplayType() {
        return displayType;
    }

    public void setDisplayType(EslDisplayType displayType) {
        this.displayType = displayType;
    }
}
