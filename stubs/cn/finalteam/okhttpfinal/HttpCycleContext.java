// Stand-in for okhttpfinal (cn.finalteam.okhttpfinal, not served): an owner whose key groups its requests.
package cn.finalteam.okhttpfinal;

public interface HttpCycleContext {
    String getHttpTaskKey();
}
