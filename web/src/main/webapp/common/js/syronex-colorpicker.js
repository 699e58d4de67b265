/* syronex-colorpicker.js: the colour-picker plugin the HTML viewer page loads. No package registry serves it and the page calls none of its functions, so this placeholder stays empty. */
