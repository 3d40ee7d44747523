/* Injected by the app into every page; it is joined into one line, so no line comments and every statement ends with a semicolon. */
window.briderioContainer = {
    nativeCall: function (call) {
        briderioNative.nativeCall(JSON.stringify(call));
    },
    dispatchEvent: function (name, data) {
        window.dispatchEvent(new CustomEvent(name, {detail: data}));
    },
    backPressed: function () {
        briderioContainer.dispatchEvent('backPressed');
    },
    mediaFileUploaded: function (path) {
        briderioContainer.dispatchEvent('mediaFileUploaded', path);
    },
    stopMusicPlayer: function () {
        briderioContainer.dispatchEvent('stopMusicPlayer');
    },
    startedPlaying: function (track) {
        briderioContainer.dispatchEvent('startedPlaying', track);
    },
    playAudioFile: function (index) {
        briderioContainer.dispatchEvent('playAudioFile', index);
    },
    stopAudioFile: function (index) {
        briderioContainer.dispatchEvent('stopAudioFile', index);
    }
};
