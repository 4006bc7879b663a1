package androidx.databinding;

/**
 * The app-level mapper that DataBindingUtil loads: it hands each lookup on to the app's own
 * mapper, com.cytatro.DataBinderMapperImpl, and through it to the mappers that one depends on.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new com.cytatro.DataBinderMapperImpl());
  }
}
