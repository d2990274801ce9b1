/*
 * Spells a whole number in Spanish words, each capitalised and followed by a space. convert splits
 * the number into three-digit groups for billions, millions, thousands and units, and hands each
 * nonzero group to triTexto, which spells 0 to 999. convert adds a scale word only for millions.
 * Both methods are static and keep no state.
 */
package com.melnonor.tecnoventas.app.bluetooth;

import java.math.BigDecimal;

public class NumberWords
{
    public static String convert(long num)
    {
        StringBuilder num2lettre  = new StringBuilder();
        // A long has no fraction, so the BigDecimal round trip returns num unchanged and n equals
        // num.
        long n = new BigDecimal(num).setScale(2, BigDecimal.ROUND_DOWN).toBigInteger().longValue();

        // Groups come from division and remainder: 1234567 gives units 567, tha 234, mil 1 and mrd
        // 0. Digits above the billions group are dropped by the final % 1000.
        int units = (int)(n % 1000);
        int tha = (int)(n / 1000 % 1000);
        int mil = (int)(n / 1000000 % 1000);
        int mrd = (int)(n / 1000000000 % 1000);

        // Without this early return, zero would come back as an empty string, because every group
        // test below needs a positive value.
        if(n == 0)
        {
            num2lettre.append("Cero ");
            return num2lettre.toString();
        }

        if(mrd > 0)
        {
            StringBuilder mrdB = triTexto(mrd);
            num2lettre.append(mrdB.toString() + "");
        }

        if(mil > 0)
        {
            StringBuilder milB = triTexto(mil);
            num2lettre.append(milB.toString());
        }

        // The scale word is singular only when the number is below a billion and its millions
        // group is exactly 1, so 1234567 gets Millón. 2000000, or any number with billions, gets
        // Millones.
        if (mrd == 0 && mil == 1)
        {
            num2lettre.append("Millón ");
        }
        else if (mrd > 0 || mil > 0)
        {
            num2lettre.append("Millones ");
        }

        if (tha > 0){
            StringBuilder thaB = triTexto(tha);
            num2lettre.append(thaB.toString() + "");
        }

        // A negative input leaves every group at zero or below, so nothing is appended and the
        // result is an empty string.
        if (units > 0){
            StringBuilder unitB = triTexto(units);
            num2lettre.append(unitB.toString());
        }

        return num2lettre.toString();
    }

    /**
     * Spells one group from 0 to 999 by its hundreds, tens and units digits. Some cases return
     * early because they use a single word: 100 returns Cien, and 10 to 15 return their own word
     * after any hundreds, so 115 gives Ciento Quince. An input of 0 yields an empty builder.
     */
    private static StringBuilder triTexto(int tri)
    {
        StringBuilder num2lettre  = new StringBuilder();
        int hundreds = tri / 100;
        int tens = tri % 100 / 10;
        int units = tri % 10;

        if (hundreds == 1)
        {
            if (units == 0 && tens == 0) {

                num2lettre.append("Cien ");

                return num2lettre;
            }
            else {

                num2lettre.append("Ciento ");
            }
        }
        else if (hundreds == 2)
            num2lettre.append("Doscientos ");
        else if (hundreds == 3)
            num2lettre.append("Trescientos ");
        else if (hundreds == 4)
            num2lettre.append("Cuatrocientos ");
        else if (hundreds == 5)
            num2lettre.append("Quinientos ");
        else if (hundreds == 6)
            num2lettre.append("Seiscientos ");
        else if (hundreds == 7)
            num2lettre.append("Setecientos ");
        else if (hundreds == 8)
            num2lettre.append("Ochocientos ");
        else if (hundreds == 9)
            num2lettre.append("Novecientos ");

        // 16 to 19 and 21 to 29 are built as a prefix joined to the unit word with no space, so 17
        // gives DieciSiete and 25 gives VeintiCinco. From 30 up, the tens word is followed by a
        // separate unit word, so 567 gives Quinientos Sesenta Siete.
        switch (tens)
        {
            case 1:
                if (units == 0) {
                    num2lettre.append("Diez ");
                    return num2lettre;}
                else if (units == 1) {
                    num2lettre.append("Once ");
                    return num2lettre;}
                else if (units == 2) {
                    num2lettre.append("Doce ");
                    return num2lettre;}
                else if (units == 3) {
                    num2lettre.append("Trece ");
                    return num2lettre;}
                else if (units == 4) {
                    num2lettre.append("Catorce ");
                    return num2lettre;}
                else if (units == 5) {
                    num2lettre.append("Quince ");
                    return num2lettre;}
                num2lettre.append("Dieci");
                break;

            case 2:
                if (units == 0) {
                    num2lettre.append("Veinte ");
                    return num2lettre;}// 20

                num2lettre.append("Veinti");
                break;
            case 3:
                num2lettre.append("Treinta ");
                break;
            case 4:
                num2lettre.append("Cuarenta ");
                break;
            case 5:
                num2lettre.append("Cincuenta ");
                break;
            case 6:
                num2lettre.append("Sesenta ");
                break;
            case 7:
                num2lettre.append("Setenta ");
                break;
            case 8:
                num2lettre.append("Ochenta ");
                break;
            case 9:
                num2lettre.append("Noventa ");
                break;
        }

        if (tens > 2 && units > 0) {
            num2lettre.append("");
        }

        // A units digit of 0 appends nothing, so round tens such as 40 end as Cuarenta alone.
        switch (units){

            case 1:
                num2lettre.append("");
                break;
            case 2:
                num2lettre.append("");
                break;

            case 3:
                num2lettre.append("Tres ");
                break;
            case 4:
                num2lettre.append("Cuatro ");
                break;
            case 5:
                num2lettre.append("Cinco ");
                break;
            case 6:
                num2lettre.append("Seis ");
                break;
            case 7:
                num2lettre.append("Siete ");
                break;
            case 8:
                num2lettre.append("Ocho ");
                break;
            case 9:
                num2lettre.append("Nueve ");
                break;
        }

        return num2lettre;
    }

}
