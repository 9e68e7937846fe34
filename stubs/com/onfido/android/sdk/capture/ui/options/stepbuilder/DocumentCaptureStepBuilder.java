// Stand-in for Onfido's DocumentCaptureStepBuilder: builds the document capture step of a flow.
package com.onfido.android.sdk.capture.ui.options.stepbuilder;

import com.onfido.android.sdk.capture.DocumentFormat;
import com.onfido.android.sdk.capture.ui.options.FlowStep;
import com.onfido.android.sdk.capture.utils.CountryCode;

public class DocumentCaptureStepBuilder {

    private final String documentType;
    private CountryCode country;
    private DocumentFormat documentFormat;

    private DocumentCaptureStepBuilder(String documentType) {
        this.documentType = documentType;
    }

    public static DocumentCaptureStepBuilder forNationalIdentity() {
        return new DocumentCaptureStepBuilder("NATIONAL_IDENTITY_CARD");
    }

    public static DocumentCaptureStepBuilder forVisa() {
        return new DocumentCaptureStepBuilder("VISA");
    }

    public DocumentCaptureStepBuilder withCountry(CountryCode country) {
        this.country = country;
        return this;
    }

    public DocumentCaptureStepBuilder withDocumentFormat(DocumentFormat documentFormat) {
        this.documentFormat = documentFormat;
        return this;
    }

    public FlowStep build() {
        return new FlowStep("CAPTURE_DOCUMENT", documentType, country, documentFormat);
    }
}
