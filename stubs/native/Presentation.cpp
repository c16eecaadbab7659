// Stand-in for the native library "Presentation" (the maker's scenario engine and data layer),
// which is not in this repository. It implements the JNI entry points that AppData, StringVector
// and AndroidScenario call, doing the work from the files on disk:
//   <files>/settings.txt                 subject ID, class access code and class name (key=value)
//   <experiments>/<folder>/experiment.txt  "id=..." and one "configuration=..." line per configuration
//   <data>/data/<folder>/*.log           one run each: tab-separated, first line the column headers
//   <data>/data/<folder>/uploaded.txt    the log paths already uploaded, one a line
// Built by the Maven build with g++ into target/native/libPresentation.so.
#include <jni.h>

#include <algorithm>
#include <dirent.h>
#include <fstream>
#include <sstream>
#include <string>
#include <vector>

namespace {

typedef std::vector<std::string> StringVector;

struct AppData {
    std::string experiments_dir, data_dir, files_dir, cache_dir;
    std::string subject_id, class_access_code, class_name;
    std::string experiment_name, experiment_id;
    StringVector configurations;
    int configuration_selection = 0;
    StringVector summary_header;
    std::vector<StringVector> summary_rows;
};

volatile jlong latest_frame_time_nanos = 0;

std::string to_string(JNIEnv* env, jstring value) {
    if (value == nullptr) return std::string();
    const char* chars = env->GetStringUTFChars(value, nullptr);
    std::string result(chars);
    env->ReleaseStringUTFChars(value, chars);
    return result;
}

jstring to_jstring(JNIEnv* env, const std::string& value) { return env->NewStringUTF(value.c_str()); }

// Returns false after raising IndexOutOfBoundsException, as a Java list does.
bool check_index(JNIEnv* env, long index, size_t size) {
    if (index >= 0 && static_cast<size_t>(index) < size) return true;
    std::string message = "Index: " + std::to_string(index) + ", Size: " + std::to_string(size);
    env->ThrowNew(env->FindClass("java/lang/IndexOutOfBoundsException"), message.c_str());
    return false;
}

AppData* app(jlong pointer) { return reinterpret_cast<AppData*>(pointer); }
StringVector* vec(jlong pointer) { return reinterpret_cast<StringVector*>(pointer); }
jlong owned(StringVector* vector) { return reinterpret_cast<jlong>(vector); }

StringVector split(const std::string& line, char separator) {
    StringVector fields;
    std::stringstream stream(line);
    std::string field;
    while (std::getline(stream, field, separator)) fields.push_back(field);
    if (!line.empty() && line.back() == separator) fields.push_back("");
    return fields;
}

std::string chomp(std::string line) {
    if (!line.empty() && line.back() == '\r') line.pop_back();
    return line;
}

std::string settings_path(const AppData* data) { return data->files_dir + "/settings.txt"; }

void save_settings(const AppData* data) {
    if (data->files_dir.empty()) return;
    std::ofstream out(settings_path(data), std::ios::trunc);
    out << "subject_id=" << data->subject_id << "\n"
        << "class_access_code=" << data->class_access_code << "\n"
        << "class_name=" << data->class_name << "\n";
}

void load_settings(AppData* data) {
    std::ifstream in(settings_path(data));
    std::string line;
    while (std::getline(in, line)) {
        line = chomp(line);
        size_t equals = line.find('=');
        if (equals == std::string::npos) continue;
        std::string key = line.substr(0, equals), value = line.substr(equals + 1);
        if (key == "subject_id") data->subject_id = value;
        else if (key == "class_access_code") data->class_access_code = value;
        else if (key == "class_name") data->class_name = value;
    }
}

std::string runs_dir(const AppData* data) { return data->data_dir + "/data/" + data->experiment_name; }

// The current experiment's run logs in file-name order.
StringVector list_runs(const AppData* data) {
    StringVector runs;
    if (data->experiment_name.empty()) return runs;
    std::string folder = runs_dir(data);
    DIR* dir = opendir(folder.c_str());
    if (dir == nullptr) return runs;
    while (dirent* entry = readdir(dir)) {
        std::string name = entry->d_name;
        if (name.size() > 4 && name.compare(name.size() - 4, 4, ".log") == 0) runs.push_back(name);
    }
    closedir(dir);
    std::sort(runs.begin(), runs.end());
    for (std::string& name : runs) name = folder + "/" + name;
    return runs;
}

std::string upload_list_path(const std::string& log_path) {
    return log_path.substr(0, log_path.find_last_of('/') + 1) + "uploaded.txt";
}

bool is_uploaded(const std::string& log_path) {
    std::ifstream in(upload_list_path(log_path));
    std::string line;
    while (std::getline(in, line)) {
        if (chomp(line) == log_path) return true;
    }
    return false;
}

}  // namespace

#define APPDATA_FN(ret, name) extern "C" JNIEXPORT ret JNICALL Java_com_pririvio_psychlab101_PsychLabWrapperJNI_##name
#define VECTOR_FN(ret, name) extern "C" JNIEXPORT ret JNICALL Java_com_pririvio_psychlab101_PsychLabWrapperJNI_StringVector_1##name

// ---- AppData ----

// Arguments as PsychLabActivity.initialize passes them: experiments, external data, files, cache.
APPDATA_FN(jlong, new_1AppData_1_1SWIG_10)(JNIEnv* env, jclass, jstring experiments, jstring data_dir,
                                           jstring files, jstring cache, jboolean) {
    AppData* data = new AppData();
    data->experiments_dir = to_string(env, experiments);
    data->data_dir = to_string(env, data_dir);
    data->files_dir = to_string(env, files);
    data->cache_dir = to_string(env, cache);
    load_settings(data);
    return reinterpret_cast<jlong>(data);
}

APPDATA_FN(jlong, new_1AppData_1_1SWIG_11)(JNIEnv*, jclass) { return reinterpret_cast<jlong>(new AppData()); }

APPDATA_FN(void, delete_1AppData)(JNIEnv*, jclass, jlong pointer) { delete app(pointer); }

APPDATA_FN(jlong, AppData_1impl)(JNIEnv*, jclass, jlong pointer, jobject) { return pointer; }

APPDATA_FN(jstring, AppData_1class_1access_1code)(JNIEnv* env, jclass, jlong pointer, jobject) {
    return to_jstring(env, app(pointer)->class_access_code);
}

APPDATA_FN(jstring, AppData_1class_1name)(JNIEnv* env, jclass, jlong pointer, jobject) {
    return to_jstring(env, app(pointer)->class_name);
}

APPDATA_FN(void, AppData_1set_1class)(JNIEnv* env, jclass, jlong pointer, jobject, jstring code, jstring name) {
    AppData* data = app(pointer);
    data->class_access_code = to_string(env, code);
    data->class_name = to_string(env, name);
    save_settings(data);
}

APPDATA_FN(jstring, AppData_1subject_1id)(JNIEnv* env, jclass, jlong pointer, jobject) {
    return to_jstring(env, app(pointer)->subject_id);
}

// Returns "" when the ID is accepted, else the rule it breaks: it becomes part of run file names.
APPDATA_FN(jstring, AppData_1set_1subject_1id)(JNIEnv* env, jclass, jlong pointer, jobject, jstring candidate) {
    std::string id = to_string(env, candidate);
    for (char c : id) {
        bool allowed = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_';
        if (!allowed) {
            return to_jstring(env, "The subject ID \"" + id + "\" can only contain letters, digits, '-' and '_'.");
        }
    }
    AppData* data = app(pointer);
    data->subject_id = id;
    save_settings(data);
    return to_jstring(env, "");
}

APPDATA_FN(void, AppData_1set_1current_1experiment)(JNIEnv* env, jclass, jlong pointer, jobject, jstring folder) {
    AppData* data = app(pointer);
    data->experiment_name = to_string(env, folder);
    data->experiment_id.clear();
    data->configurations.clear();
    data->configuration_selection = 0;
    data->summary_header.clear();
    data->summary_rows.clear();
    std::ifstream in(data->experiments_dir + "/" + data->experiment_name + "/experiment.txt");
    std::string line;
    while (std::getline(in, line)) {
        line = chomp(line);
        if (line.rfind("id=", 0) == 0) data->experiment_id = line.substr(3);
        else if (line.rfind("configuration=", 0) == 0) data->configurations.push_back(line.substr(14));
    }
}

APPDATA_FN(jstring, AppData_1experiment_1id)(JNIEnv* env, jclass, jlong pointer, jobject) {
    return to_jstring(env, app(pointer)->experiment_id);
}

APPDATA_FN(jstring, AppData_1experiment_1name)(JNIEnv* env, jclass, jlong pointer, jobject) {
    return to_jstring(env, app(pointer)->experiment_name);
}

APPDATA_FN(jlong, AppData_1configurations)(JNIEnv*, jclass, jlong pointer, jobject) {
    return owned(new StringVector(app(pointer)->configurations));
}

APPDATA_FN(void, AppData_1set_1configuration_1selection)(JNIEnv* env, jclass, jlong pointer, jobject, jint index) {
    AppData* data = app(pointer);
    if (check_index(env, index, data->configurations.size())) data->configuration_selection = index;
}

APPDATA_FN(jint, AppData_1runs_1count)(JNIEnv*, jclass, jlong pointer, jobject) {
    return static_cast<jint>(list_runs(app(pointer)).size());
}

APPDATA_FN(jstring, AppData_1run_1logfile_1path)(JNIEnv* env, jclass, jlong pointer, jobject, jint index) {
    StringVector runs = list_runs(app(pointer));
    return check_index(env, index, runs.size()) ? to_jstring(env, runs[index]) : nullptr;
}

APPDATA_FN(jstring, AppData_1run_1title)(JNIEnv* env, jclass, jlong pointer, jobject, jint index) {
    StringVector runs = list_runs(app(pointer));
    if (!check_index(env, index, runs.size())) return nullptr;
    std::string name = runs[index].substr(runs[index].find_last_of('/') + 1);
    return to_jstring(env, name.substr(0, name.size() - 4));
}

APPDATA_FN(void, AppData_1load_1summary_1data)(JNIEnv* env, jclass, jlong pointer, jobject, jint index) {
    AppData* data = app(pointer);
    StringVector runs = list_runs(data);
    if (!check_index(env, index, runs.size())) return;
    data->summary_header.clear();
    data->summary_rows.clear();
    std::ifstream in(runs[index]);
    std::string line;
    bool header = true;
    while (std::getline(in, line)) {
        line = chomp(line);
        if (header) {
            data->summary_header = split(line, '\t');
            header = false;
        } else if (!line.empty()) {
            StringVector row = split(line, '\t');
            row.resize(data->summary_header.size());
            data->summary_rows.push_back(row);
        }
    }
}

APPDATA_FN(jlong, AppData_1summary_1data_1header)(JNIEnv*, jclass, jlong pointer, jobject) {
    return owned(new StringVector(app(pointer)->summary_header));
}

APPDATA_FN(jint, AppData_1summary_1data_1row_1count)(JNIEnv*, jclass, jlong pointer, jobject) {
    return static_cast<jint>(app(pointer)->summary_rows.size());
}

APPDATA_FN(jlong, AppData_1summary_1data_1row)(JNIEnv* env, jclass, jlong pointer, jobject, jint index) {
    AppData* data = app(pointer);
    return check_index(env, index, data->summary_rows.size()) ? owned(new StringVector(data->summary_rows[index])) : 0;
}

APPDATA_FN(void, AppData_1clear_1run_1data)(JNIEnv* env, jclass, jlong pointer, jobject, jint index) {
    StringVector runs = list_runs(app(pointer));
    if (check_index(env, index, runs.size())) std::remove(runs[index].c_str());
}

APPDATA_FN(void, AppData_1clear_1experiment_1data)(JNIEnv*, jclass, jlong pointer, jobject) {
    for (const std::string& run : list_runs(app(pointer))) std::remove(run.c_str());
}

// The files to send for one run: its log file.
APPDATA_FN(jlong, AppData_1prepare_1upload)(JNIEnv* env, jclass, jlong, jobject, jstring log_path) {
    return owned(new StringVector(1, to_string(env, log_path)));
}

APPDATA_FN(void, AppData_1mark_1as_1uploaded)(JNIEnv* env, jclass, jlong, jobject, jstring path) {
    std::string log_path = to_string(env, path);
    if (is_uploaded(log_path)) return;
    std::ofstream out(upload_list_path(log_path), std::ios::app);
    out << log_path << "\n";
}

APPDATA_FN(jboolean, AppData_1run_1uploaded)(JNIEnv* env, jclass, jlong pointer, jobject, jint index) {
    StringVector runs = list_runs(app(pointer));
    return check_index(env, index, runs.size()) && is_uploaded(runs[index]) ? JNI_TRUE : JNI_FALSE;
}

// ---- StringVector (std::vector<std::string>) ----

APPDATA_FN(jlong, new_1StringVector_1_1SWIG_10)(JNIEnv*, jclass) { return owned(new StringVector()); }

APPDATA_FN(void, delete_1StringVector)(JNIEnv*, jclass, jlong pointer) { delete vec(pointer); }

VECTOR_FN(jint, doSize)(JNIEnv*, jclass, jlong pointer, jobject) { return static_cast<jint>(vec(pointer)->size()); }

VECTOR_FN(jboolean, isEmpty)(JNIEnv*, jclass, jlong pointer, jobject) { return vec(pointer)->empty() ? JNI_TRUE : JNI_FALSE; }

VECTOR_FN(void, clear)(JNIEnv*, jclass, jlong pointer, jobject) { vec(pointer)->clear(); }

VECTOR_FN(jstring, doGet)(JNIEnv* env, jclass, jlong pointer, jobject, jint index) {
    StringVector* v = vec(pointer);
    return check_index(env, index, v->size()) ? to_jstring(env, (*v)[index]) : nullptr;
}

VECTOR_FN(jstring, doSet)(JNIEnv* env, jclass, jlong pointer, jobject, jint index, jstring value) {
    StringVector* v = vec(pointer);
    if (!check_index(env, index, v->size())) return nullptr;
    jstring old = to_jstring(env, (*v)[index]);
    (*v)[index] = to_string(env, value);
    return old;
}

VECTOR_FN(void, doAdd_1_1SWIG_10)(JNIEnv* env, jclass, jlong pointer, jobject, jstring value) {
    vec(pointer)->push_back(to_string(env, value));
}

VECTOR_FN(void, doAdd_1_1SWIG_11)(JNIEnv* env, jclass, jlong pointer, jobject, jint index, jstring value) {
    StringVector* v = vec(pointer);
    if (check_index(env, index, v->size() + 1)) v->insert(v->begin() + index, to_string(env, value));
}

VECTOR_FN(jstring, doRemove)(JNIEnv* env, jclass, jlong pointer, jobject, jint index) {
    StringVector* v = vec(pointer);
    if (!check_index(env, index, v->size())) return nullptr;
    jstring old = to_jstring(env, (*v)[index]);
    v->erase(v->begin() + index);
    return old;
}

VECTOR_FN(void, doRemoveRange)(JNIEnv* env, jclass, jlong pointer, jobject, jint from, jint to) {
    StringVector* v = vec(pointer);
    // Valid when 0 <= from <= to <= size, as AbstractList.removeRange takes it.
    if (!check_index(env, from, static_cast<size_t>(std::max(to, 0)) + 1) || !check_index(env, to, v->size() + 1)) return;
    v->erase(v->begin() + from, v->begin() + to);
}

// ---- AndroidScenario ----

// The engine's side keeps the latest frame time.
extern "C" JNIEXPORT void JNICALL Java_com_pririvio_mnl_AndroidScenario_frameTimeCallback(JNIEnv*, jobject, jlong nanos) {
    latest_frame_time_nanos = nanos;
}
