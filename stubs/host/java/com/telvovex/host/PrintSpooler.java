/*
 * Stand-in for Android's print system (the print spooler service), which Robolectric does not
 * have: a shadow of PrintManager, registered in robolectric.properties, that queues each job it is
 * handed with its name, document adapter and attributes, as the spooler would before the print
 * dialog shows.
 */
package com.telvovex.host;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PrintManager.class)
public class PrintSpooler {
    public static final class Job {
        public final String name;
        public final PrintDocumentAdapter adapter;
        public final PrintAttributes attributes;

        Job(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            this.name = name;
            this.adapter = adapter;
            this.attributes = attributes;
        }
    }

    private static final List<Job> jobs = new ArrayList<>();

    /** The jobs handed to the print system so far, oldest first. */
    public static synchronized List<Job> jobs() {
        return new ArrayList<>(jobs);
    }

    /** Forgets what earlier tests left: Robolectric keeps a shadow's static fields between tests. */
    public static synchronized void reset() {
        jobs.clear();
    }

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
        synchronized (PrintSpooler.class) {
            jobs.add(new Job(printJobName, documentAdapter, attributes));
        }
        return null;
    }
}
