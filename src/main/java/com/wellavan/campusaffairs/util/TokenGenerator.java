/*
 * Builds the AuthToken header value from the app key. A random 4-of-8 bitmask picks which
 * 4-hex-digit groups of the key are summed into a checksum. The token joins, in hex, the current
 * Unix seconds, the checksum, the checksum's hex length and the mask. mixRandomHex then inserts
 * and wraps random hex digits, so two tokens for the same key differ.
 */
package com.wellavan.campusaffairs.util;

import java.util.HashSet;
import java.security.SecureRandom;
import java.util.Random;

/*
* Given a String (key) prepare a checksum that
* will be used in making api requests
* */

class TokenGenerator {

    //randomly select 4 bits from 8 to be set
    //return an Integer initialised with those bits
    private int randomBitmask(){
        // Loops until 4 distinct positions from 0 to 7 are set, so the mask always has exactly
        // four bits, e.g. bits 0, 2, 5 and 7 give 0xA5.
        int bitmask = 0x00;
        Random random = new SecureRandom();
        HashSet<Integer> chosenBits = new HashSet<>();
        while (chosenBits.size() < 4){
            int bit = random.nextInt(8);
            //if not already set, take it
            if(!chosenBits.contains(bit)){
                bitmask |= 1 << bit;
                chosenBits.add(bit);
            }
        }
        return bitmask;
    }

    //key is split in 4 chars long hex values
    //the bitmask controls which of these are actually
    //taken into account for calculating the check sum
    //hyphens are removed if present in the key;
    private long checksum(String key, int bitmask){
        // Groups are taken from the right end: bit 0 selects the last 4 hex digits, bit 1 the 4
        // before them, and so on. After hyphens are removed, the key length must be a multiple of
        // 4, or substring throws.
        String hexString = key.replaceAll("-","");
        long sum = 0L;
        long partValue = 0L;
        int bitFlag = 1;
        //iterate by left shifting the bitmask one at a time
        //if bit is set, include the respective part of hex
        while(hexString.length() != 0){
            if((bitmask&bitFlag) != 0){
                String hexValue = hexString.substring(hexString.length() - 4,hexString.length());
                partValue = Long.parseLong(hexValue, 16);
                //if hex string value is an even number, reverse the string and generate hex again
                if(partValue % 2 == 0){
                    hexValue = reverse(hexValue);
                    partValue = Long.parseLong(hexValue, 16);
                }
                sum += partValue;
            }
            hexString = hexString.substring(0, hexString.length() - 4);
            bitFlag = bitFlag<<1;
        }
        return sum;
    }

    //input is the token containing the time in seconds,
    //checksum, checksum length and bitmask
    private String mixRandomHex(String hex){
        Random random = new SecureRandom();

        // randHex holds 3 random digits per insert plus 20 more, 10 to put in front and 10 to add
        // at the end.
        int doubleBitMaskIndex = hex.length()/2;
        if(hex.length() % 2 == 0)
            doubleBitMaskIndex -= 1;
        int charsPerInsert = 3; //3 random chars are inserted every 5 positions
        int randStart = doubleBitMaskIndex * charsPerInsert;
        int randHexLen = randStart + 20;
        String randHex = "";
        for(int k=0;k<randHexLen; k++) {
            //generate a hex value

            randHex += Integer.toHexString(random.nextInt(256));

            if(randHex.length() >= randHexLen) {
                randHex = randHex.substring(0, randHexLen);
                break;
            }
        }
        String newHex = hex;
        // Inserts 3 random digits at index 2 and then every 5 positions, so each insert is
        // followed by 2 original digits.
        for( int index = 2, randOffset=0; index < (hex.length() + randStart) - 2; index+=5, randOffset+=charsPerInsert) {
            String sub = randHex.substring(randOffset, randOffset +charsPerInsert);
            newHex = new StringBuffer(newHex).insert(index, sub).toString();
        }
        newHex = new StringBuffer(newHex).insert(0, randHex.substring(randStart, randStart + 10)).toString();
        newHex += randHex.substring(randStart + 10, randHex.length());
        return newHex;
    }

    private String reverse(String toReverse){
        return new StringBuilder(toReverse).reverse().toString();
    }

    String generateToken(String key){
        int bitmask = randomBitmask();
        long checksum = checksum(key, bitmask);
        int checksumSize = Long.toHexString(checksum).length();
        /*
            The token is calculated as :
            Token = Hex(seconds) + Hex(CheckSum). Length of both portions of token can be different
            Length of CheckSum in hex and then the bit mask are appended to this token (2 hex digits each)
            Random hex characters are then mixed in.
        * */
        //token = time in seconds
        String token = Long.toHexString(System.currentTimeMillis() / 1000);
        //add checksum
        token += Long.toHexString(checksum);
        //append length of checksum in hex form as two hex digits
        token = token + (checksumSize<=15?"0":"") +Integer.toHexString(checksumSize);
        // The checksum length and the mask are both zero-padded to two hex digits, e.g. length 9
        // becomes "09" and mask 0xA5 stays "a5".
        token = (bitmask<=15?token+"0":token) + Integer.toHexString(bitmask);

        //mix in random hex characters
        token = mixRandomHex(token);

        return token;
    }

}
