/*
 * Receives an enqueued call's result, or the exception or runtime error that ended it.
 */
package com.yy.grace;

public interface Callback<T> {
    void onResponse(Call<T> call, T response);

    void onFailure(Call<T> call, Throwable t);
}
