// Stand-in for the Firebase job dispatcher's job parameters, which the program only receives.
package com.firebase.jobdispatcher;

public interface JobParameters {
}
