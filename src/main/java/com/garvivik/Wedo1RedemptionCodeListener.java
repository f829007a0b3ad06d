package com.garvivik;

public interface Wedo1RedemptionCodeListener {
    // result: 0 the server answered, 1 an empty answer, 2 the request failed; true keeps the code as used
    boolean OnResult(String code, int result, String answer);
}
