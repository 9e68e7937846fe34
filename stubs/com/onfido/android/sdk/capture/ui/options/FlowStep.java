// Stand-in for Onfido's FlowStep: one step of a capture flow, a plain value.
package com.onfido.android.sdk.capture.ui.options;

import com.onfido.android.sdk.capture.DocumentFormat;
import com.onfido.android.sdk.capture.utils.CountryCode;

public class FlowStep {

    public static final FlowStep WELCOME = new FlowStep("WELCOME", null, null, null);
    public static final FlowStep CAPTURE_FACE = new FlowStep("CAPTURE_FACE", null, null, null);

    private final String name;
    private final String documentType;
    private final CountryCode country;
    private final DocumentFormat documentFormat;

    /**
     * documentType, country and documentFormat are null for steps that capture no document.
     */
    public FlowStep(String name, String documentType, CountryCode country, DocumentFormat documentFormat) {
        this.name = name;
        this.documentType = documentType;
        this.country = country;
        this.documentFormat = documentFormat;
    }

    /**
     * The name followed by what is set of the document type, country and format, joined with ':',
     * e.g. "CAPTURE_DOCUMENT:VISA:IN".
     */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(name);
        for (Object part : new Object[]{documentType, country, documentFormat}) {
            if (part != null) {
                text.append(':').append(part);
            }
        }
        return text.toString();
    }
}
