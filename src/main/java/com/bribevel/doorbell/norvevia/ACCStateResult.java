/*
 * Holds a state and a status code; only the state code is turned into readable text.
 */
package com.bribevel.doorbell.norvevia;

public class ACCStateResult {

    private int status;
    private int state;

    public ACCStateResult() {
        super();
    }

    /**
     * Takes state first and status second, the reverse of the field order.
     */
    public ACCStateResult(int state, int status) {
        super();
        this.status = status;
        this.state = state;
    }


    public int getState() {
        return state;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Status is ignored here; 404 maps to its own message, and any unlisted code such as 401 gets
     * the default text.
     */
    public String getDescription() {
        switch (state) {
            case 503:
                return "System abnormalities";

            case 200:
                return "Identity verification ok";

            case 400:
                return "Parameter format failed";

            case 404:
                return "No Account in DB.";

            default:
                return "The state is not defined";

        }
    }
}
