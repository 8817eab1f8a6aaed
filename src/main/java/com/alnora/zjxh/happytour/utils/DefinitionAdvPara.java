package com.alnora.zjxh.happytour.utils;

public class DefinitionAdvPara {
    /** Radius in km of the data looked at around the user. */
    public static int defRadiusKm = 20;
}
