package sm2util;

import java.math.BigInteger;

public class Sm2Entity {

    // SM2 private key d
    BigInteger privateKey;
}
