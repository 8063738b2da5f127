/* Stand-in for the host kernel: the context an endpoint is handed with each request. */
package org.dorvitor.layer0.nkf;

public interface INKFRequestContext
{
    <T> T source(String aIdentifier, Class<T> aClass) throws Exception;

    <T> T sourcePrimary(Class<T> aClass) throws Exception;

    void sink(String aIdentifier, Object aPrimary) throws Exception;

    void delete(String aIdentifier) throws Exception;

    INKFRequest createRequest(String aIdentifier) throws Exception;

    Object issueRequest(INKFRequest aRequest) throws Exception;

    void issueAsyncRequest(INKFRequest aRequest) throws Exception;

    INKFResponseReadOnly issueRequestForResponse(INKFRequest aRequest) throws Exception;

    INKFResponse createResponseFrom(Object aRepresentation);

    void setNoResponse();

    INKFRequestReadOnly getThisRequest();

    INKFKernelContext getKernelContext();
}
