#!/bin/sh
# The release the update stand-in publishes: a placeholder installer that only says so.
echo "Communications Bridge 99.1.0 installer (stand-in): nothing to install."
