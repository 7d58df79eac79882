/*
 * The constant's name is written as a Sensor element's type attribute.
 */
package com.bruhnNewtech.sensorserver.server;

public enum SensorType {
    GPS, MET, NUC, CHEM, BIO
}
