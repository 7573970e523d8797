#!/usr/bin/env bash
# Stand-in for a sound card, for machines that have none (CI, headless servers): PulseAudio with its
# null sink. Java Sound plays into ALSA's default device, which libasound2-plugins points at
# PulseAudio; the null sink consumes the sound in real time, so the song's position advances as on
# real hardware. A machine with a sound card needs none of this. Installs what is missing (Debian,
# as root) and starts PulseAudio.
set -e
if ! command -v pulseaudio >/dev/null || ! dpkg -s libasound2-plugins >/dev/null 2>&1; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y pulseaudio libasound2-plugins
fi
pulseaudio --check 2>/dev/null || pulseaudio --start --exit-idle-time=-1
