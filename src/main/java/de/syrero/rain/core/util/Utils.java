package de.syrero.rain.core.util;

public class Utils {
}
