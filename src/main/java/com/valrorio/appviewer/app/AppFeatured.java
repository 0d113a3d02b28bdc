package com.valrorio.appviewer.app;

/** The featured part of an app. */
public class AppFeatured {
}
