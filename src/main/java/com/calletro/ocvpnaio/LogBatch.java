/*
 * Holds the InfoBuilder entries of one message in a list that starts empty.
 */
package com.calletro.ocvpnaio;

import java.util.ArrayList;
import java.util.List;

/**
 * The entries of one usage log message.
 */
public class LogBatch {
    List<InfoBuilder> a = new ArrayList<>();
}
