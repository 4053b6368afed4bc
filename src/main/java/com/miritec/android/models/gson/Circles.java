package com.miritec.android.models.gson;

import java.util.ArrayList;

/** The circles of a user. */
public class Circles extends ArrayList<Circle> {
}
